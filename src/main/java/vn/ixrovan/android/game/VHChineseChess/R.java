package vn.ixrovan.android.game.VHChineseChess;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg000=0x7f020000;
        public static final int bg001=0x7f020001;
        public static final int bglubu=0x7f020002;
        public static final int bgquanvu=0x7f020003;
        public static final int bgtrongdong=0x7f020004;
        public static final int confirmdialogorg=0x7f020005;
        public static final int controlbg000=0x7f020006;
        public static final int controlbg001=0x7f020007;
        public static final int dialogbg=0x7f020008;
        public static final int graybg=0x7f020009;
        public static final int graybgrp=0x7f02000a;
        public static final int icon=0x7f02000b;
        public static final int iconhintdisabled=0x7f02000c;
        public static final int iconhintdown=0x7f02000d;
        public static final int iconhintnormal=0x7f02000e;
        public static final int iconnewgame=0x7f02000f;
        public static final int iconnewgamedisabled=0x7f020010;
        public static final int iconnewgamedown=0x7f020011;
        public static final int iconnewgamenormal=0x7f020012;
        public static final int iconposture=0x7f020013;
        public static final int iconposturedisabled=0x7f020014;
        public static final int iconposturedown=0x7f020015;
        public static final int iconposturenormal=0x7f020016;
        public static final int iconredo=0x7f020017;
        public static final int iconredodisabled=0x7f020018;
        public static final int iconredodown=0x7f020019;
        public static final int iconredonormal=0x7f02001a;
        public static final int iconsounddisabled=0x7f02001b;
        public static final int iconsounddown=0x7f02001c;
        public static final int iconsoundnormal=0x7f02001d;
        public static final int iconundo=0x7f02001e;
        public static final int iconundodisabled=0x7f02001f;
        public static final int iconundodown=0x7f020020;
        public static final int iconundonormal=0x7f020021;
        public static final int paperbg=0x7f020022;
        public static final int piecebg0=0x7f020023;
        public static final int piecemado=0x7f020024;
        public static final int piecemaxanh=0x7f020025;
        public static final int piecephaodo=0x7f020026;
        public static final int piecephaoxanh=0x7f020027;
        public static final int piecesido=0x7f020028;
        public static final int piecesixanh=0x7f020029;
        public static final int piecetotdo=0x7f02002a;
        public static final int piecetotxanh=0x7f02002b;
        public static final int piecetuongdo=0x7f02002c;
        public static final int piecetuongxanh=0x7f02002d;
        public static final int piecevoido=0x7f02002e;
        public static final int piecevoixanh=0x7f02002f;
        public static final int piecexedo=0x7f020030;
        public static final int piecexexanh=0x7f020031;
        public static final int possmallboard=0x7f020032;
        public static final int possmallboardsolved=0x7f020033;
        public static final int scroll=0x7f020034;
        public static final int transbg=0x7f020035;
        public static final int transbgrp=0x7f020036;
    }
    public static final class id {
        public static final int btnAbout=0x7f080008;
        public static final int btnResetall=0x7f080009;
        public static final int gameOverDialog_bg=0x7f080000;
        public static final int gameOverDialog_msg=0x7f080001;
        public static final int linearLayout1=0x7f080005;
        public static final int noticeDialog_text=0x7f080003;
        public static final int noticeDialog_title=0x7f080002;
        public static final int posOverview=0x7f080004;
        public static final int rowDes=0x7f080007;
        public static final int rowName=0x7f080006;
    }
    public static final class layout {
        public static final int gameoverdialog=0x7f030000;
        public static final int noticedialog=0x7f030001;
        public static final int possel=0x7f030002;
        public static final int posselrow=0x7f030003;
    }
    public static final class menu {
        public static final int gamemenu=0x7f070000;
        public static final int posselmenu=0x7f070001;
    }
    public static final class raw {
        public static final int snd_an=0x7f040000;
        public static final int snd_chon=0x7f040001;
        public static final int snd_di=0x7f040002;
        public static final int snd_loi=0x7f040003;
    }
    public static final class string {
        public static final int about=0x7f05000e;
        public static final int app_name=0x7f050000;
        public static final int blackplayer=0x7f050011;
        public static final int gameDraw=0x7f050002;
        public static final int gameDrawTooManyMove=0x7f050001;
        public static final int gameover=0x7f050008;
        public static final int incheck=0x7f050018;
        public static final int invalidMove=0x7f050007;
        public static final int ko=0x7f05000a;
        public static final int newgame=0x7f05000b;
        public static final int newgametitle=0x7f050012;
        public static final int ok=0x7f050009;
        public static final int posName=0x7f050015;
        public static final int posselresetall=0x7f050017;
        public static final int redo=0x7f05000d;
        public static final int selpos=0x7f050016;
        public static final int thinking=0x7f050005;
        public static final int txtabout=0x7f05000f;
        public static final int undo=0x7f05000c;
        public static final int vswho=0x7f050013;
        public static final int whiteplayer=0x7f050010;
        public static final int youLost=0x7f050004;
        public static final int youWin=0x7f050003;
        public static final int youvs=0x7f050014;
        public static final int yourturn=0x7f050006;
    }
    public static final class style {
        public static final int nobackgroundStyle=0x7f060001;
        public static final int noticeStyle=0x7f060000;
    }
}
