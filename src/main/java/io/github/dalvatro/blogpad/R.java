package io.github.dalvatro.blogpad;

/**
 * 资源 ID 常量类。
 *
 * 组件通过此处暴露的常量引用资源。
 */
public final class R {

    private R() {}

    /** 颜色资源引用 */
    public static final class color {
        private color() {}

        public static int bg = 0x7f020000;
        public static int surface = 0x7f02000f;
        public static int surface_muted = 0x7f020010;
        public static int border = 0x7f020001;

        public static int text_primary = 0x7f020012;
        public static int text_secondary = 0x7f020013;
        public static int text_hint = 0x7f020011;

        public static int brand = 0x7f020002;
        public static int brand_soft = 0x7f020003;
        public static int brand_text = 0x7f020004;
        public static int on_brand = 0x7f02000a;

        public static int chip_text = 0x7f020005;
        public static int draft_chip_text = 0x7f020007;
        public static int segment_text = 0x7f02000d;

        public static int success = 0x7f02000e;
        public static int warning = 0x7f020014;
        public static int danger = 0x7f020006;
    }

    /** Drawable 资源引用 */
    public static final class drawable {
        private drawable() {}

        // 背景
        public static int bg_card = 0x7f040000;
        public static int bg_chip = 0x7f040001;
        public static int bg_draft_chip = 0x7f040003;
        public static int bg_search = 0x7f04000d;
        public static int bg_primary_button = 0x7f04000c;
        public static int bg_outline_button = 0x7f040008;
        public static int bg_outline_brand = 0x7f040007;
        public static int bg_outline_danger = 0x7f040009;
        public static int bg_fab = 0x7f040004;
        public static int bg_segmented = 0x7f04000f;
        public static int bg_segment_item = 0x7f04000e;
        public static int bg_pill_left = 0x7f04000a;
        public static int bg_pill_right = 0x7f04000b;
        public static int bg_muted_block = 0x7f040006;
        public static int bg_field = 0x7f040005;
        public static int bg_dialog = 0x7f040002;

        // 图标
        public static int ic_add = 0x7f040010;
        public static int ic_back = 0x7f040011;
        public static int ic_close = 0x7f040014;
        public static int ic_search = 0x7f040018;
        public static int ic_settings = 0x7f040019;
        public static int ic_chevron_down = 0x7f040012;
        public static int ic_chevron_up = 0x7f040013;
        public static int ic_open_in_new = 0x7f040017;

        // 启动器图标
        public static int ic_launcher_background = 0x7f040015;
        public static int ic_launcher_foreground = 0x7f040016;
    }

    /** 布局资源引用 */
    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f070001;
        public static int activity_about = 0x7f070000;
        public static int activity_media_manager = 0x7f070002;
        public static int activity_post_list = 0x7f070003;
        public static int activity_post_trash = 0x7f070004;
        public static int activity_publish_meta = 0x7f070005;
        public static int activity_settings = 0x7f070006;
        public static int dialog_confirm_host = 0x7f070008;
        public static int item_media = 0x7f070009;
        public static int item_post = 0x7f07000a;
        public static int item_trash_post = 0x7f07000b;
    }

    /** App 图标引用 */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    /** 字符串资源引用 */
    public static final class string {
        private string() {}

        public static int app_name = 0x7f090000;
        public static int btn_attach = 0x7f090001;
        public static int btn_done = 0x7f090002;
        public static int btn_draft = 0x7f090003;
        public static int btn_publish = 0x7f090004;
        public static int btn_publish_and_save = 0x7f090005;
        public static int btn_save = 0x7f090006;
        public static int btn_settings = 0x7f090007;
        public static int cd_back = 0x7f090008;
        public static int cd_clear_search = 0x7f090009;
        public static int cd_new_post = 0x7f09000a;
        public static int cd_open_browser = 0x7f09000b;
        public static int cd_remove_cover = 0x7f09000c;
        public static int cd_search = 0x7f09000d;
        public static int cover_label = 0x7f09000e;
        public static int hint_body = 0x7f09000f;
        public static int hint_categories = 0x7f090010;
        public static int hint_slug = 0x7f090011;
        public static int hint_tags = 0x7f090012;
        public static int hint_title = 0x7f090013;
        public static int publish_header_edit = 0x7f090014;
        public static int publish_title = 0x7f090015;
        public static int settings_title = 0x7f090016;
    }

    /** 通用样式 */
    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0a0001;
        public static int AppDialogTheme = 0x7f0a0000;
    }

    /** 控件 ID 引用 */
    public static final class id {
        private id() {}

        public static int swipeRefresh = 0x7f05007c;
        public static int rowBlog = 0x7f050076;
        public static int rowIssues = 0x7f050077;
        public static int rowRepo = 0x7f050078;
        public static int btnDanger = 0x7f050031;
        public static int btnBrowser = 0x7f05002b;
        public static int btnNew = 0x7f050036;
        public static int btnSettings = 0x7f050042;
        public static int btnToggle = 0x7f050044;
        public static int btnMode = 0x7f050035;
        public static int bottomBar = 0x7f050028;
        public static int listPosts = 0x7f05006a;
        public static int previewPane = 0x7f05006f;
        public static int editPane = 0x7f05004a;
        public static int tvTitle = 0x7f05009a;
        public static int tvHeader = 0x7f05008c;
        public static int progress = 0x7f050070;
        public static int tvMeta = 0x7f050092;
        public static int tvHost = 0x7f05008d;
        public static int tvStatus = 0x7f050097;
        public static int tvUpdateStatus = 0x7f05009b;
        public static int tvSummary = 0x7f050098;
        public static int tvTestStatus = 0x7f050099;
        public static int etSiteUrl = 0x7f050058;
        public static int etUser = 0x7f05005b;
        public static int etPassword = 0x7f050052;
        public static int etBuildCmd = 0x7f05004c;
        public static int etSiteRoot = 0x7f050057;
        public static int etMediaRoot = 0x7f05004f;
        public static int etMediaSubdirs = 0x7f050050;
        public static int etLinkTemplate = 0x7f05004e;
        public static int etPostDir = 0x7f050054;
        public static int etSearch = 0x7f050056;
        public static int btnSearch = 0x7f050040;
        public static int layoutCategoryChips = 0x7f050064;
        public static int layoutTagChips = 0x7f050065;
        public static int etTitle = 0x7f05005a;
        public static int etSlug = 0x7f050059;
        public static int etBody = 0x7f05004b;
        public static int ivCover = 0x7f050063;
        public static int groupPassword = 0x7f05005e;
        public static int groupKey = 0x7f05005d;
        public static int rbKey = 0x7f050071;
        public static int rbPassword = 0x7f050072;
        public static int rgAuth = 0x7f050073;
        public static int etHost = 0x7f05004d;
        public static int etPort = 0x7f050053;
        public static int etPrivateKey = 0x7f050055;
        public static int etPassphrase = 0x7f050051;
        public static int tvFingerprint = 0x7f05008b;
        public static int tvOpenMedia = 0x7f050094;
        public static int tvOpenPostTrash = 0x7f050095;
        public static int cbMediaGrouping = 0x7f050046;
        public static int listMedia = 0x7f050068;
        public static int listPostTrash = 0x7f050069;
        public static int btnSelectAll = 0x7f050041;
        public static int cbSelect = 0x7f050047;
        public static int tvName = 0x7f050093;
        public static int tvSlug = 0x7f050096;
        public static int tvItemTitle = 0x7f050091;
        public static int tvItemStatus = 0x7f05008f;
        public static int tvItemTags = 0x7f050090;
        public static int tvItemDate = 0x7f05008e;
        public static int tvEmpty = 0x7f05008a;
        public static int tvVersion = 0x7f05009c;
        public static int btnRefresh = 0x7f05003d;
        public static int btnTest = 0x7f050043;
        public static int btnCheckUpdate = 0x7f05002d;
        public static int btnSave = 0x7f05003e;
        public static int scrollView = 0x7f050079;
        public static int btnSaveDraft = 0x7f05003f;
        public static int btnPublish = 0x7f05003b;
        public static int btnBack = 0x7f05002a;
        public static int btnAttach = 0x7f050029;
        public static int btnPrimary = 0x7f05003a;
        public static int btnImportKey = 0x7f050034;
        public static int btnClearKey = 0x7f05002f;
        public static int btnTrust = 0x7f050045;
        public static int btnCancelTrust = 0x7f05002c;
        public static int searchInline = 0x7f05007b;
        public static int tvCoverState = 0x7f050089;
        public static int btnPickCover = 0x7f050039;
        public static int btnClearCover = 0x7f05002e;
        public static int btnNewTag = 0x7f050038;
        public static int btnNewCategory = 0x7f050037;
        public static int btnPurgeAll = 0x7f05003c;
        public static int tvWordCount = 0x7f05009d;
        public static int btnClearSearch = 0x7f050030;
        public static int btnDownload = 0x7f050033;
        public static int btnDone = 0x7f050032;
        public static int searchHost = 0x7f05007a;
    }
}
