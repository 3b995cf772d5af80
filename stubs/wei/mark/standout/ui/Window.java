/*
 * Stand-in for the StandOut library's window (see StandOutWindow): the frame that holds one
 * floating window's views, with its layout parameters and an editor that moves it.
 */
package wei.mark.standout.ui;

import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.StandOutWindow.StandOutLayoutParams;

public class Window extends FrameLayout {

	final StandOutWindow service;
	final int id;

	public Window(StandOutWindow service, int id) {
		super(service);
		this.service = service;
		this.id = id;
		service.createAndAttachView(id, this);
		setLayoutParams(service.getParams(id, this));
	}

	@Override
	public StandOutLayoutParams getLayoutParams() {
		return (StandOutLayoutParams) super.getLayoutParams();
	}

	public Editor edit() {
		return new Editor();
	}

	public class Editor {

		final StandOutLayoutParams params = getLayoutParams();

		public Editor setPosition(int x, int y) {
			params.x = x;
			params.y = y;
			return this;
		}

		public void commit() {
			service.updateViewLayout(id, params);
		}
	}
}
