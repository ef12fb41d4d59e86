package androidx.recyclerview;

public final class R
{
	private R() {

	}

	public static final class attr
	{
		public static int fastScrollEnabled = 2130969109;
		public static int fastScrollHorizontalThumbDrawable = 2130969110;
		public static int fastScrollHorizontalTrackDrawable = 2130969111;
		public static int fastScrollVerticalThumbDrawable = 2130969112;
		public static int fastScrollVerticalTrackDrawable = 2130969113;
		public static int layoutManager = 2130969286;
		public static int recyclerViewStyle = 2130969668;
		public static int reverseLayout = 2130969674;
		public static int spanCount = 2130969764;
		public static int stackFromEnd = 2130969775;
		private attr() {};
	}

	public static final class dimen
	{
		public static int fastscroll_default_thickness = 2131166094;
		public static int fastscroll_margin = 2131166095;
		public static int fastscroll_minimum_range = 2131166096;
		public static int item_touch_helper_max_drag_scroll_per_frame = 2131166104;
		public static int item_touch_helper_swipe_escape_max_velocity = 2131166105;
		public static int item_touch_helper_swipe_escape_velocity = 2131166106;
		private dimen() {};
	}

	public static final class id
	{
		public static int item_touch_helper_previous_elevation = 2131362119;
		private id() {};
	}

	public static final class styleable
	{
		public static int RecyclerView_android_clipToPadding = 1;
		public static int RecyclerView_android_descendantFocusability = 2;
		public static int RecyclerView_android_orientation = 0;
		public static int RecyclerView_fastScrollEnabled = 3;
		public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
		public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
		public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
		public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
		public static int RecyclerView_layoutManager = 8;
		public static int RecyclerView_reverseLayout = 9;
		public static int RecyclerView_spanCount = 10;
		public static int RecyclerView_stackFromEnd = 11;
		public static int[] RecyclerView = new int[]{
			16842948, 16842987, 16842993, 2130969109, 2130969110,
			2130969111, 2130969112, 2130969113, 2130969286, 2130969674,
			2130969764, 2130969775
		};

		private styleable() {};
	}

}
