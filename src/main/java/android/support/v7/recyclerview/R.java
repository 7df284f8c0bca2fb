package android.support.v7.recyclerview;

public final class R
{
	/**
	 * Index constants for the attribute arrays below. Each index is the position of its
	 * attribute's id in the matching array, so reordering or inserting an id shifts every index
	 * after it.
	 */
	public static final class styleable {
		/**
		 * Ids stay in ascending order; the index constants depend on that order.
		 */
		public static final int[] CoordinatorLayout;
		public static final int CoordinatorLayout_keylines = 0;
		public static final int CoordinatorLayout_statusBarBackground = 1;
		public static final int[] CoordinatorLayout_Layout;
		public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
		public static final int CoordinatorLayout_Layout_layout_anchor = 1;
		public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
		public static final int CoordinatorLayout_Layout_layout_behavior = 3;
		public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
		public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
		public static final int CoordinatorLayout_Layout_layout_keyline = 6;

		public static final int[] FontFamily;

		public static final int FontFamily_fontProviderAuthority = 0;

		public static final int FontFamily_fontProviderCerts = 1;

		public static final int FontFamily_fontProviderFetchStrategy = 2;

		public static final int FontFamily_fontProviderFetchTimeout = 3;

		public static final int FontFamily_fontProviderPackage = 4;

		public static final int FontFamily_fontProviderQuery = 5;

		public static final int[] FontFamilyFont;

		public static final int FontFamilyFont_android_font = 0;

		/**
		 * The index follows id order rather than the order attributes are listed here, so style is
		 * 2 and weight is 1.
		 */
		public static final int FontFamilyFont_android_fontStyle = 2;

		public static final int FontFamilyFont_android_fontWeight = 1;

		public static final int FontFamilyFont_font = 3;

		public static final int FontFamilyFont_fontStyle = 4;

		public static final int FontFamilyFont_fontWeight = 5;

		public static final int[] RecyclerView;
		/**
		 * These are blank finals set in the static block, so they are not compile-time constants.
		 * Callers read them at run time and cannot use them as switch case labels.
		 */
		public static final int RecyclerView_android_descendantFocusability;
		public static final int RecyclerView_android_orientation;
		public static final int RecyclerView_fastScrollEnabled;
		public static final int RecyclerView_fastScrollHorizontalThumbDrawable;
		public static final int RecyclerView_fastScrollHorizontalTrackDrawable;
		public static final int RecyclerView_fastScrollVerticalThumbDrawable;
		public static final int RecyclerView_fastScrollVerticalTrackDrawable;
		public static final int RecyclerView_layoutManager;
		public static final int RecyclerView_reverseLayout;
		public static final int RecyclerView_spanCount;
		public static final int RecyclerView_stackFromEnd;

		static {
			// Every array length must equal the number of index constants declared for it, for
			// example seven for CoordinatorLayout_Layout.
			CoordinatorLayout = new int[] {
				0x7f0400dd, 0x7f04013a
			};
			CoordinatorLayout_Layout = new int[] {
				0x10100b3, 0x7f0400e4, 0x7f0400e5, 0x7f0400e6, 0x7f0400e9, 0x7f0400ea, 0x7f0400eb
			};
			FontFamily = new int[] {
				0x7f0400ba, 0x7f0400bb, 0x7f0400bc, 0x7f0400bd, 0x7f0400be, 0x7f0400bf
			};
			FontFamilyFont = new int[] {
				0x1010532, 0x1010533, 0x101053f, 0x7f0400b8, 0x7f0400c0, 0x7f0400c1
			};
			RecyclerView = new int[] {
				0x10100c4, 0x10100f1, 0x7f0400b3, 0x7f0400b4, 0x7f0400b5, 0x7f0400b6, 0x7f0400b7, 0x7f0400e3, 0x7f040120, 0x7f040130, 0x7f040136
			};
			// Descendant focusability is 1 because its id sorts after the orientation id at
			// position 0.
			RecyclerView_android_descendantFocusability = 1;
			RecyclerView_android_orientation = 0;
			RecyclerView_fastScrollEnabled = 2;
			RecyclerView_fastScrollHorizontalThumbDrawable = 3;
			RecyclerView_fastScrollHorizontalTrackDrawable = 4;
			RecyclerView_fastScrollVerticalThumbDrawable = 5;
			RecyclerView_fastScrollVerticalTrackDrawable = 6;
			RecyclerView_layoutManager = 7;
			RecyclerView_reverseLayout = 8;
			RecyclerView_spanCount = 9;
			RecyclerView_stackFromEnd = 10;
		}
	}

	/**
	 * Dimension ids. These are constant expressions, so javac inlines them into callers, and a
	 * changed value takes effect only after callers are recompiled.
	 */
	public static final class dimen {
		public static final int compat_button_inset_horizontal_material = 0x7f070050;
		public static final int compat_button_inset_vertical_material = 0x7f070051;
		public static final int compat_button_padding_horizontal_material = 0x7f070052;
		public static final int compat_button_padding_vertical_material = 0x7f070053;
		public static final int compat_control_corner_material = 0x7f070054;
		public static final int fastscroll_default_thickness = 0x7f07009b;
		public static final int fastscroll_margin = 0x7f07009c;
		public static final int fastscroll_minimum_range = 0x7f07009d;
		public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700a5;
		public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0700a6;
		public static final int item_touch_helper_swipe_escape_velocity = 0x7f0700a7;
		public static final int notification_action_icon_size = 0x7f0700d2;
		public static final int notification_action_text_size = 0x7f0700d3;
		public static final int notification_big_circle_margin = 0x7f0700d4;
		public static final int notification_content_margin_start = 0x7f0700d5;
		public static final int notification_large_icon_height = 0x7f0700d6;
		public static final int notification_large_icon_width = 0x7f0700d7;
		public static final int notification_main_column_padding_top = 0x7f0700d8;
		public static final int notification_media_narrow_margin = 0x7f0700d9;
		public static final int notification_right_icon_size = 0x7f0700da;
		public static final int notification_right_side_padding_top = 0x7f0700db;
		public static final int notification_small_icon_background_padding = 0x7f0700dc;
		public static final int notification_small_icon_size_as_large = 0x7f0700dd;
		public static final int notification_subtext_size = 0x7f0700de;
		public static final int notification_top_pad = 0x7f0700df;
		public static final int notification_top_pad_large_text = 0x7f0700e0;
	}
}
