package me.tatarka.holdr;

public final class R {
	public static final class attr {
		public static final int holdr_class=0x7f01002c;
		public static final int holdr_field_name=0x7f01002a;
		public static final int holdr_ignore=0x7f010028;
		public static final int holdr_include=0x7f010029;
		public static final int holdr_onCheckedChanged=0x7f010031;
		public static final int holdr_onClick=0x7f01002e;
		public static final int holdr_onEditorAction=0x7f010032;
		public static final int holdr_onFocusChange=0x7f010030;
		public static final int holdr_onItemClick=0x7f010033;
		public static final int holdr_onItemLongClick=0x7f010034;
		public static final int holdr_onLongClick=0x7f01002f;
		public static final int holdr_onTouch=0x7f01002d;
		public static final int holdr_superclass=0x7f01002b;
	}
	public static final class id {
		public static final int all=0x7f0b0013;
		public static final int none=0x7f0b000e;
		public static final int view=0x7f0b0014;
	}
	public static final class styleable {
		public static final int[] Holdr={
			0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b, 
			0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f, 
			0x7f010030, 0x7f010031, 0x7f010032, 0x7f010033, 
			0x7f010034
		};
		public static final int Holdr_holdr_class=4;
		public static final int Holdr_holdr_field_name=2;
		public static final int Holdr_holdr_ignore=0;
		public static final int Holdr_holdr_include=1;
		public static final int Holdr_holdr_onCheckedChanged=9;
		public static final int Holdr_holdr_onClick=6;
		public static final int Holdr_holdr_onEditorAction=10;
		public static final int Holdr_holdr_onFocusChange=8;
		public static final int Holdr_holdr_onItemClick=11;
		public static final int Holdr_holdr_onItemLongClick=12;
		public static final int Holdr_holdr_onLongClick=7;
		public static final int Holdr_holdr_onTouch=5;
		public static final int Holdr_holdr_superclass=3;
	}
}
