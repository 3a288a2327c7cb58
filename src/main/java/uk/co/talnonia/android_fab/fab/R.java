package uk.co.talnonia.android_fab.fab;

public final class R {
	private R() { }
	
	public static final class attr {
		private attr() { }
		
		public static final int cardBackgroundColor = 0x7f040066;
		public static final int cardCornerRadius = 0x7f040067;
		public static final int cardElevation = 0x7f040068;
		public static final int cardMaxElevation = 0x7f040069;
		public static final int cardPreventCornerOverlap = 0x7f04006a;
		public static final int cardUseCompatPadding = 0x7f04006b;
		public static final int contentPadding = 0x7f040088;
		public static final int contentPaddingBottom = 0x7f040089;
		public static final int contentPaddingLeft = 0x7f04008a;
		public static final int contentPaddingRight = 0x7f04008b;
		public static final int contentPaddingTop = 0x7f04008c;
	}
	
	public static final class color {
		private color() { }
		
		public static final int cardview_dark_background = 0x7f060038;
		public static final int cardview_light_background = 0x7f060039;
		public static final int cardview_shadow_end_color = 0x7f06003a;
		public static final int cardview_shadow_start_color = 0x7f06003b;
	}
	
	public static final class dimen {
		private dimen() { }
		
		public static final int cardview_compat_inset_shadow = 0x7f070065;
		public static final int cardview_default_elevation = 0x7f070066;
		public static final int cardview_default_radius = 0x7f070067;
		public static final int fab_icon_margin = 0x7f0700a6;
		public static final int fab_icon_size = 0x7f0700a7;
		public static final int fab_offset = 0x7f0700a8;
		public static final int fab_padding = 0x7f0700a9;
		public static final int fab_radius = 0x7f0700aa;
		public static final int fab_size = 0x7f0700ab;
		public static final int speed_dial_disc_icon_margin = 0x7f070112;
		public static final int speed_dial_disc_icon_size = 0x7f070113;
		public static final int speed_dial_disc_offset = 0x7f070114;
		public static final int speed_dial_disc_padding = 0x7f070115;
		public static final int speed_dial_disc_radius = 0x7f070116;
		public static final int speed_dial_disc_size = 0x7f070117;
	}
	
	public static final class drawable {
		private drawable() { }
		
		public static final int fab_cover_circle = 0x7f080086;
	}
	
	public static final class id {
		private id() { }
		
		public static final int card = 0x7f090031;
		public static final int cover = 0x7f090058;
		public static final int fab_container = 0x7f09008d;
		public static final int icon_container = 0x7f0900a5;
		public static final int speed_dial_item_container = 0x7f090163;
	}
	
	public static final class layout {
		private layout() { }
		
		public static final int floating_action_button = 0x7f0b0035;
		public static final int speed_dial_icon = 0x7f0b008a;
	}
	
	public static final class style {
		private style() { }
		
		public static final int CardView = 0x7f1000bf;
		public static final int CardView_Dark = 0x7f1000c0;
		public static final int CardView_Light = 0x7f1000c1;
		public static final int fab_card = 0x7f1001f1;
		public static final int speed_dial_item_card = 0x7f1001fd;
	}
	
	public static final class styleable {
		private styleable() { }
		
		public static final int CardView_android_minHeight = 1;
		public static final int CardView_android_minWidth = 0;
		public static final int CardView_cardBackgroundColor = 2;
		public static final int CardView_cardCornerRadius = 3;
		public static final int CardView_cardElevation = 4;
		public static final int CardView_cardMaxElevation = 5;
		public static final int CardView_cardPreventCornerOverlap = 6;
		public static final int CardView_cardUseCompatPadding = 7;
		public static final int CardView_contentPadding = 8;
		public static final int CardView_contentPaddingBottom = 9;
		public static final int CardView_contentPaddingLeft = 10;
		public static final int CardView_contentPaddingRight = 11;
		public static final int CardView_contentPaddingTop = 12;
		public static final int[] CardView = {
			0x0101013f, 0x01010140, 0x7f040066, 0x7f040067,
			0x7f040068, 0x7f040069, 0x7f04006a, 0x7f04006b,
			0x7f040088, 0x7f040089, 0x7f04008a, 0x7f04008b,
			0x7f04008c
		};
	}
}
