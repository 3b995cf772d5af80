/*
 * Main settings screen: a four-page swipe pager of gesture, knock, settings and everywhere
 * fragments, plus donation purchases through the in-app billing service. onCreate loads
 * preferences, binds billing, builds the pager, starts KnockrReceiver with locked=false, shows any
 * enabled floating launchers, then shows the tutorial on first run or a one-time
 * notification-listener prompt. The donate flag is loaded from preferences, then set true by the
 * billing connection when an owned item matches or by a successful purchase result, and persisted
 * under DONATED each time. The static context must be assigned before the pager is built, because
 * the nested adapter creates fragments with it.
 */
package com.galsaza.taptaplock;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.galsaza.taptaplock.tutorial.LockBlack;

import org.json.JSONException;
import org.json.JSONObject;

import wei.mark.standout.StandOutWindow;

public class MainActivity extends ActionBarActivity implements KnockList.OnFragmentInteractionListener {

	/**
	 * One editor is shared by every write in this class; each write ends with apply, which saves
	 * asynchronously.
	 */
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	KnockrAdapter mAdapter;
	ViewPager mViewPager;

	IInAppBillingService mService;

	/**
	 * Assigned in onCreate before setViewPager and knockrEverywhere, which both depend on it, as
	 * does the static KnockrAdapter.
	 */
	static Context context;
	/**
	 * Must match the cases handled in getPageTitle and getItem, positions 0 to 3.
	 */
	static final int PAGES = 4;

	static final String DONATED = "donated";
	static final String NOTIFICATION = "notify";
	static final String SCREEN = "screen";
	static final String KNOCKR_SETTS = "knockrsettings";
	static final String TUTORIAL = "tutorial";
	static final String KNOCK_APP = "knockApp";
	static final String KNOCK_APP_NAME = "knockAppName";
	static final String KNOCK_NAME = "knockName";
	static final String PAGE_LOCATION = "pageLocation";
	static final String KNOCKR_EVERYWHERE = "everywhere";

	static final String SETTINGS = "Settings";
	static final String ACTIONS = "Gestures";
	static final String KNOCKS = "Knocks";
	static final String EVERYWHERE = "Everywhere";

	/**
	 * Page to open, taken from the PAGE_LOCATION extra and defaulting to 0, the gestures page.
	 */
	int pageLocation;
	boolean donate, screen, notification, tutorial, everywhere;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		settings = getSharedPreferences(KNOCKR_SETTS, Context.MODE_PRIVATE);
		editor = settings.edit();
		tutorial = settings.getBoolean(TUTORIAL, false);
		screen = settings.getBoolean(SCREEN, false);
		notification = settings.getBoolean(NOTIFICATION, false);

		setContentView(R.layout.activity_main);
		pageLocation = getIntent().getIntExtra(PAGE_LOCATION, 0);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			toolbar.setTitle(R.string.app_name);
			toolbar.inflateMenu(R.menu.main);
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem menuItem)
				{
					if (menuItem.getItemId() == R.id.donate)
					{
						purchaseDonate();
						return true;
					}
					return false;
				}
			});
		}

		// Binding is explicit to the store package; mServiceConn receives the binder
		// asynchronously after onCreate returns.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		context = this;

		setViewPager();

		// The same locked=false start is repeated in onPause.
		Intent intent = new Intent(this, KnockrReceiver.class);
		intent.putExtra("locked", false);
		startService(intent);

		knockrEverywhere();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			setTaskDescription(new ActivityManager.TaskDescription(null, null,
					getResources().getColor(R.color.knockr_primary_dark)));
		}

		// The tutorial flag is saved before LockBlack starts, so the tutorial appears once.
		// Otherwise, on Lollipop and later with the screen option on, a dialog asks for
		// notification access. Both buttons set NOTIFICATION, so it is asked only once; OK also
		// opens the listener settings.
		if (!tutorial)
		{
			editor.putBoolean(TUTORIAL, true);
			editor.apply();
			startActivity(new Intent(this, LockBlack.class));
		}
		else if (screen && !notification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(getResources().getString(R.string.media_controls));
			alert.setMessage(getResources().getString(R.string.notification_listener));
			alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					dialogInterface.dismiss();
					editor.putBoolean(NOTIFICATION, true);
					editor.apply();
					Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
					startActivity(intent);
				}
			});
			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					dialogInterface.dismiss();
					editor.putBoolean(NOTIFICATION, true);
					editor.apply();
				}
			});
			alert.create();
			alert.show();
		}
	}

	/**
	 * On connect, stores the billing interface. If not yet donated, it reads owned in-app items
	 * and checks only the first one: "knocks" or "donate" marks the user as donated. A non-zero
	 * response code or an empty list leaves the flag unchanged.
	 */
	ServiceConnection mServiceConn = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName ComponentName, IBinder iBinder)
		{
			mService = IInAppBillingService.Stub.asInterface(iBinder);
			if (!donate)
			{
				try
				{
					Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
					if (ownedItems.getInt("RESPONSE_CODE") == 0)
					{
						if (ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size() != 0)
						{
							String owned = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").get(0);
							Log.i("OWNED", owned);
							if (owned.equals("knocks") || owned.equals("donate"))
							{
								donate = true;
								editor.putBoolean(DONATED, donate);
								editor.apply();
							}
						}
					}
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName ComponentName)
		{
			// Cleared so onDestroy does not unbind a connection that has already gone.
			mService = null;
		}
	};

	/**
	 * Chooses the product by the donate flag. A user who already donated buys "donate" under
	 * request code 1230, whose purchase is consumed in onActivityResult so it can be bought again.
	 * Others buy "knocks" under 12308. Both results return to onActivityResult.
	 */
	public void purchaseDonate()
	{
		try
		{
			PendingIntent pIntent;
			if (donate)
			{
				pIntent = ((Bundle) mService.getBuyIntent(3, getPackageName(),
						"donate", "inapp", "donateKnockr")).getParcelable("BUY_INTENT");
				startIntentSenderForResult(pIntent.getIntentSender(), 1230,
						new Intent(), 0, 0, 0);
			}
			else
			{
				pIntent = ((Bundle) mService.getBuyIntent(3, getPackageName(),
						"knocks", "inapp", "donateKnockr")).getParcelable("BUY_INTENT");
				// FragmentActivity takes request codes of 16 bits only.
				startIntentSenderForResult(pIntent.getIntentSender(), 12308,
						new Intent(), 0, 0, 0);
			}
		}
		catch (RemoteException | IntentSender.SendIntentException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the everywhere and donate flags, then shows two EverywhereLauncher windows, ids 0 and
	 * 12, when everywhere is on.
	 */
	private void knockrEverywhere()
	{
		everywhere = settings.getBoolean(KNOCKR_EVERYWHERE, false);
		donate = settings.getBoolean(DONATED, false);

		if (everywhere)
		{
			StandOutWindow.show(context, EverywhereLauncher.class, 0);
			StandOutWindow.show(context, EverywhereLauncher.class, 12);
		}

		// One-time reset of the stored donation flag
		int fix = settings.getInt("FIX", 0);
		// A missing "FIX" reads as 0, so the stored DONATED flag is cleared once per install. The
		// in-memory flag loaded above is not touched, and the billing connection can set it again
		// from owned items.
		if (fix == 0)
		{
			editor.putBoolean(DONATED, false);
			editor.putInt("FIX", 1);
			editor.apply();
		}
	}

	/**
	 * Builds the adapter on the support fragment manager, reached by casting the static context,
	 * and opens the pager at pageLocation.
	 */
	private void setViewPager()
	{
		mAdapter = new KnockrAdapter(((FragmentActivity) context)
				.getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.swipe_pager);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(pageLocation);
	}

	/**
	 * DONATED starts a purchase. KNOCKS starts the given intent with a shared-element transition
	 * that maps the image and both texts to the KNOCK_APP, KNOCK_APP_NAME and KNOCK_NAME names.
	 * Any other payload is ignored.
	 */
	@Override
	public void onFragmentInteraction(String payload, Intent intent, ImageView imageToTransition, TextView transition1, TextView transition2)
	{
		if (payload.equals(DONATED))
		{
			purchaseDonate();
		}
		else if (payload.equals(KNOCKS))
		{
			ActivityOptionsCompat transition = ActivityOptionsCompat
					.makeSceneTransitionAnimation(this,
							new Pair<View, String>(imageToTransition, KNOCK_APP),
							new Pair<View, String>(transition1, KNOCK_APP_NAME),
							new Pair<View, String>(transition2, KNOCK_NAME));
			startActivity(intent, transition.toBundle());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		String purchaseData;

		// For the repeatable donation, reads the purchase token, shows a thanks toast and consumes
		// the purchase on a background thread so the billing call stays off the main thread.
		// Malformed JSON skips the whole block, including setting the flag.
		if (requestCode == 1230)
		{
			purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

			if (resultCode == RESULT_OK)
			{
				try
				{
					JSONObject jo = new JSONObject(purchaseData);
					final String purchaseToken = jo.getString("purchaseToken");
					Toast.makeText(context, getResources().getString(R.string.donated), Toast.LENGTH_SHORT).show();
					Runnable run = new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								mService.consumePurchase(3, getPackageName(), purchaseToken);
							}
							catch (RemoteException e)
							{
								e.printStackTrace();
							}
						}
					};
					Thread runner = new Thread(run);
					runner.start();
					donate = true;
					editor.putBoolean(DONATED, donate);
					editor.apply();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if (requestCode == 12308)
		{
			purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (resultCode == RESULT_OK)
			{
				try
				{
					JSONObject jo = new JSONObject(purchaseData);
					if (jo != null)
					{
						Toast.makeText(context, getResources().getString(R.string.donated), Toast.LENGTH_SHORT).show();
						donate = true;
						editor.putBoolean(DONATED, donate);
						editor.apply();
					}

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Starts KnockrReceiver again with locked=false each time this screen is left.
		Intent intent = new Intent(this, KnockrReceiver.class);
		intent.putExtra("locked", false);
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only while the service reference is set, that is after a connection and before
		// any disconnect.
		if (mService != null)
		{
			unbindService(mServiceConn);
		}
	}

	/**
	 * Stateful pager adapter: it destroys off-screen fragments but keeps their saved state.
	 * Positions 0 to 3 map to gestures, knocks, settings and everywhere. Titles outside that range
	 * come from super, and getItem returns null there.
	 */
	public static class KnockrAdapter extends FragmentStatePagerAdapter {

		public KnockrAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return ACTIONS;
				case 1:
					return KNOCKS;
				case 2:
					return SETTINGS;
				case 3:
					return EVERYWHERE;
				default:
					return super.getPageTitle(position);
			}
		}

		@Override
		public int getCount() {
			return PAGES;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment frag = null;
			switch (position) {
				case 0:
					frag = Fragment.instantiate(context, GestureList.class.getName());
					break;
				case 1:
					frag = Fragment.instantiate(context, KnockList.class.getName());
					break;
				case 2:
					frag = Fragment.instantiate(context, Settings.class.getName());
					break;
				case 3:
					frag = Fragment.instantiate(context, EverywhereSettings.class.getName());
					break;
			}
			return frag;
		}

	}

}
