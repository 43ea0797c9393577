package com.velnolia.android.free.superduper.resources;

public final class R {
	private R() {
	}

	public static final class raw {
		private raw() {
		}

		public static final int boing = 2131427328;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int notify_icon_small = 2131099801;
	}
}
