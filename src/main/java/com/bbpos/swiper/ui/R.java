package com.bbpos.swiper.ui;

public final class R {
    public static final class array {
        public static final int listArray=0x7f050000;
        public static final int listValues=0x7f050001;
        public static final int timeoutListArray=0x7f050002;
        public static final int timeoutListValues=0x7f050003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int displayArea=0x7f070003;
        public static final int displayMsg=0x7f070004;
        public static final int displayMsg2=0x7f070005;
        public static final int getKsnButton=0x7f070002;
        public static final int isSwiperHereButton=0x7f070000;
        public static final int swipeButton=0x7f070001;
    }
    public static final class layout {
        public static final int swiper_menu=0x7f030000;
    }
    public static final class string {
        public static final int BadSwipe=0x7f060019;
        public static final int CRCError=0x7f06001a;
        public static final int CommunicationError=0x7f06001b;
        public static final int CopyToClipboard=0x7f060009;
        public static final int DecodeCompleted=0x7f060012;
        public static final int DecodingCardData=0x7f060011;
        public static final int GetKsnCompleted=0x7f06000e;
        public static final int IncomingCallDetected=0x7f060020;
        public static final int Interrupted=0x7f060013;
        public static final int MainTitleString=0x7f060003;
        public static final int ReadingCardData=0x7f060010;
        public static final int ReadingKsnData=0x7f06000d;
        public static final int SendLog=0x7f06000a;
        public static final int Settings=0x7f06000b;
        public static final int SwiperAppTitle=0x7f060002;
        public static final int SwiperIsHere=0x7f060017;
        public static final int SwiperIsNotHere=0x7f060018;
        public static final int SwiperPlugged=0x7f060015;
        public static final int SwiperUnplugged=0x7f060016;
        public static final int Timeout=0x7f060014;
        public static final int UnknownDecodeError=0x7f06001c;
        public static final int UploadCompleted=0x7f06001e;
        public static final int UploadFailed=0x7f06001f;
        public static final int Uploading=0x7f06001d;
        public static final int WaitingCardSwipe=0x7f06000f;
        public static final int WaitingForDevice=0x7f06000c;
        public static final int app_name=0x7f060001;
        public static final int chargeUpButtonText=0x7f060005;
        public static final int getKsnButtonText=0x7f060007;
        public static final int isSwiperHereButtonText=0x7f060004;
        public static final int stopButtonText=0x7f060008;
        public static final int swipeButtonText=0x7f060006;
        public static final int title=0x7f060000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
