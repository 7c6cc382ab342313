package nu.brivotra.isoflexraditech.m3navigator;


public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int flickbar=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int m3icon=0x7f020002;
        public static final int nopicture=0x7f020003;
        public static final int zoombar=0x7f020004;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f070001;
        public static final int LinearLayout02=0x7f070016;
        public static final int LinearLayout03=0x7f07000e;
        public static final int LinearLayout04=0x7f07000d;
        public static final int TextView01=0x7f07001a;
        public static final int TextView02=0x7f07001c;
        public static final int TextView03=0x7f07001e;
        public static final int TextView04=0x7f070020;
        public static final int btn_ChangeCheck=0x7f070019;
        public static final int btn_OpenURL=0x7f070018;
        public static final int btn_Save=0x7f070017;
        public static final int btn_searchdlg_cancel=0x7f070023;
        public static final int btn_searchdlg_ok=0x7f070022;
        public static final int edt_UserComment=0x7f070015;
        public static final int edt_searchdlg_areacode=0x7f07001b;
        public static final int edt_searchdlg_genretag=0x7f07001f;
        public static final int edt_searchdlg_keyword=0x7f070021;
        public static final int img_circlecut=0x7f070013;
        public static final int layout_searchdlg_colorbuttons=0x7f07001d;
        public static final int lbl_Check1=0x7f070007;
        public static final int lbl_Check2=0x7f070008;
        public static final int lbl_Check3=0x7f070009;
        public static final int lbl_CheckAll=0x7f070006;
        public static final int lbl_CircleComment=0x7f070014;
        public static final int lbl_CircleId=0x7f07000f;
        public static final int lbl_CircleName=0x7f070010;
        public static final int lbl_CircleURL=0x7f070011;
        public static final int lbl_GenreTag=0x7f070012;
        public static final int lbl_SelFloor=0x7f07000a;
        public static final int lbl_item_CircleComment=0x7f070004;
        public static final int lbl_item_CircleURL=0x7f070003;
        public static final int lbl_item_GenreTag=0x7f070005;
        public static final int lbl_item_Title=0x7f070002;
        public static final int vw_CircleCheck=0x7f07000c;
        public static final int vw_item_CircleCheck=0x7f070000;
        public static final int vw_map=0x7f07000b;
    }
    public static final class layout {
        public static final int circlelistitem=0x7f030000;
        public static final int circlemap=0x7f030001;
        public static final int circlespec=0x7f030002;
        public static final int main=0x7f030003;
        public static final int searchdialog=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
