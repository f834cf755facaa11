package com.elsarix.extension.scanner;

public final class R
{

    private R()
    {
    }

    public final static class id
    {
        private id() {}
        public static int previewView = 2131230993;
        public static int cameraPreview = 2131230836;
        public static int overlayLayout = 2131230980;
        public static int cancelText = 2131230837;
        public static int headingText = 2131230926;
        public static int messageText = 2131230963;
    }

    public final static class layout
    {
        private layout() {}
        public static int scanner_view = 2131427380;

        public static int scanner_view_camerax = 2131427381;
    }

    public final static class string
    {
        private string() {}
        public static int scanner_extensionid = 2131624031;
    }

    public final static class style
    {
        private style() {}
        public static int ScannerActivityTheme = 2131689660;
    }

}
