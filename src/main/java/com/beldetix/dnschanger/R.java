package com.beldetix.dnschanger;

public final class R {
    public static final class array {
        public static final int defaultPrefListDNSNames=0x7f050000;
        public static final int defaultPrefListDNSValues=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int BtnGet=0x7f080007;
        public static final int BtnListDnsAlt=0x7f080005;
        public static final int BtnListDnsPri=0x7f080002;
        public static final int BtnSet=0x7f080006;
        public static final int EditDnsOne=0x7f080000;
        public static final int EditDnsTwo=0x7f080003;
        public static final int itemPrefs=0x7f080008;
        public static final int txtDnsListStatusAlt=0x7f080004;
        public static final int txtDnsListStatusPri=0x7f080001;
    }
    public static final class layout {
        public static final int setdns=0x7f030000;
    }
    public static final class menu {
        public static final int menu=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int btntxtGet=0x7f060005;
        public static final int btntxtSet=0x7f060004;
        public static final int summPrefListDNS=0x7f060018;
        public static final int summSetDNS=0x7f060007;
        public static final int textAltDNS=0x7f060003;
        public static final int textHintMenu=0x7f060010;
        public static final int textPriDNS=0x7f060002;
        public static final int titleAlternateDNS=0x7f060008;
        public static final int titleChkAutoAlternate=0x7f06000b;
        public static final int titleChkAutoMobile=0x7f06000f;
        public static final int titleChkAutoPrimary=0x7f06000a;
        public static final int titleChkAutoWifi=0x7f06000e;
        public static final int titleServiceStart=0x7f06000c;
        public static final int titleServiceStop=0x7f06000d;
        public static final int titleSetDNS=0x7f060001;
        public static final int titlePrimaryDNS=0x7f060006;
        public static final int titlePrefs=0x7f060009;
        public static final int titlePrefNetworkType=0x7f060012;
        public static final int titlePrefNotification=0x7f060015;
        public static final int titlePrefPriDNSInfo=0x7f060013;
        public static final int titlePrefAltDNSInfo=0x7f060014;
        public static final int txtLoadingDnsList=0x7f060019;
        public static final int txtPrefAlternateDNSList=0x7f060017;
        public static final int txtPrefPrimaryDNSList=0x7f060016;
        public static final int txtPrefShowToast=0x7f060011;
    }
    public static final class xml {
        public static final int prefs=0x7f040000;
    }
}
