/*
 * Holds the device collection as two parallel constant arrays: CATEGORIES gives a heading for each
 * group and DEVICES gives the device names in that group, matched only by array position. total()
 * walks every row of DEVICES and adds up their lengths, so the count follows whatever the arrays
 * contain instead of being stored as a separate number. Nothing in this class writes to the
 * arrays; it is static data plus one counting helper, and there is no call order to respect.
 */
package com.elberia.app.data;

/** My phone collection - keep this list updated whenever I get a new phone */
public final class CollectionData {

    /**
     * Private constructor so the class can't be instantiated; everything here is reached
     * statically.
     */
    private CollectionData() {}

    /**
     * Order matters: CATEGORIES[i] is the heading for DEVICES[i], and both arrays hold 13 entries
     * right now, so a new category needs a DEVICES row at the same index, or every heading after
     * it shifts onto the wrong row.
     */
    public static final String[] CATEGORIES = { "Samsungs", "iPhones", "LGs", "Sonys", "Blackberries", "Motorolas", "HTCs", "Huaweis", "Nokias", "Alcatels", "Allviews", "Other Phones", "Miscellaneous (Tablets)" };

    /**
     * One row per category. Condition notes are written inside the name string in parentheses, so
     * they show as part of the name rather than as separate data. Names aren't unique: a model
     * listed twice is two devices, and both are counted by total().
     */
    public static final String[][] DEVICES = {
        { "Samsung Galaxy S1", "Samsung Galaxy S1 Plus", "Samsung Galaxy S2", "Samsung Galaxy S3 (LCD Replacement Screen)", "Samsung Galaxy S4", "Samsung Galaxy S4 Live Demo Unit (Functional)", "Samsung Galaxy S4 Live Demo Unit (Defective)", "Samsung Galaxy S4 Mini", "Samsung Galaxy S4 Zoom (currently broken, will be fixed soon)", "Samsung Galaxy S5", "Samsung Galaxy S6", "Samsung Galaxy S6 Edge", "Samsung Galaxy S7 Edge", "Samsung Galaxy S8 (LCD Replacement Screen)", "Samsung Galaxy S9 (LCD Replacement Screen)", "Samsung Galaxy S20+ (Broken OLED but Works)", "Samsung Galaxy Z Flip4 (Hinge Issues but Works)", "Samsung Galaxy Note Edge (Cracked a bit but Works)", "Samsung Galaxy Note 2 (its missing its battery and S-pen but it works)", "Samsung Galaxy Note FE (Bad Touch with S-Pen but Works)", "Samsung Galaxy Hennessy", "Samsung M8800 Pixon (Slightly Bad LCD but Works)", "Samsung GT-S3100 (No Battery but Works)", "Samsung Galaxy Beam", "Samsung Galaxy Alpha", "Samsung Galaxy S Duos (no Battery but Works)", "Samsung Galaxy Trend", "Samsung Galaxy Core", "Samsung Galaxy Xcover (no Battery but Works)", "Samsung Galaxy Young", "Samsung Galaxy Ace", "Samsung Galaxy J1 2015", "Samsung Galaxy J5 2016", "Samsung Galaxy J5 2017", "Samsung Galaxy J5 2017 (No Screen but Works, maybe For Parts too)", "Samsung Galaxy J6+ (Graphical Glithces sometimes but Works)", "Samsung Galaxy J3 2016", "Samsung Galaxy A10", "Samsung Galaxy A12 (Untested, doesn't show any signs when plugged in)", "Samsung Galaxy A5 2014", "Samsung Galaxy A5 2017", "Samsung Galaxy Round" },
        { "iPhone 2G (No Battery but Works)", "iPhone 3G", "iPhone 3GS", "iPhone 4", "iPhone 4S", "iPhone 5", "iPhone 5S", "iPhone 5C", "iPhone 6", "iPhone 6S", "iPhone 6 Plus (Touchscreen Issues sometimes but Works)", "iPhone 7", "iPhone SE 2016", "iPhone 8", "iPhone X (LCD Screen Replacement, No FaceID but Works)", "iPhone 11 Pro (LCD Screen Replacement but Works)" },
        { "LG G2", "LG G3", "LG G5", "LG G Flex (Network Locked but Works)", "LG D160", "LG Optimus L3", "LG K51S (Screen cracked but it works)" },
        { "Sony Xperia P", "Sony Xperia J", "Sony Xperia C4 (No Speaker sound But Works)", "Sony Xperia Tipo (Touchscreen Issues, could be an issue with most of the Units, but Works)" },
        { "Blackberry Z13 (SIM Reader Issues but Works)", "Blackberry Classic Q20", "Blackberry Bold Touch 9900 (Battery could be Faulty but Works)" },
        { "Motorola Moto E", "Motorola Razr V3 (No Charger but Works)", "Motorola 2019 Razr (Faulty cameras)" },
        { "HTC Wildfire (Network Locked but Works)", "HTC Wildfire S (Network Locked or SIM Reader Issues but Works)", "HTC Desire 828 (Cracked Touch but Works)", "HTC U Play (FRP Bypassed but Fully Works)", "HTC One M8 (Cracked Touch, Missing a few Buttons, Cameras Vibrating but Works)", "HTC Dream (T-Mobile G1) (Has charging issues but it works)" },
        { "Huawei G6600 (Faulty)", "Huawei P8 Lite" },
        { "Nokia 3410 (Untested)", "Nokia 2760", "Nokia 220 RM-970", "Nokia Lumia 625", "Nokia Lumia 520", "Nokia 5", "Fake Nokia 3310 (No Battery, Probably Works)", "Nokia Asha 305" },
        { "Alcatel One Touch 2012 (Faulty)", "Alcatel One Touch Pixi 4" },
        { "Allview M20 Luna (Cracked LCD but Works)", "Allview V2 Viper X" },
        { "Nothing Phone 1", "North Korean Blue Sky Phone", "Sharp Aquos Crystal (Network Locked but Works)", "NEC Medias W", "Philips S309", "Acer Z130", "Lenovo A1000", "Airis Pocket PC", "Karbonn K-Flip (Faulty)", "Kruger&Matz Live 2", "ZTE Axon M", "VFD 500" },
        { "iPad 2", "iPad Mini 1st gen", "Amazon Kindle Fire 1st gen", "Samsung Galaxy Tab 2 10.1 inch", "Samsung Galaxy Tab A7 Lite", "Samsung Galaxy Tab S6 Lite" },
    };

    /** Total device count */
    public static int total() {
        // Starts at zero so an empty DEVICES, or one made only of empty rows, gives 0.
        int n = 0;
        // Sums row lengths rather than counting categories, e.g. rows of 2, 2 and 3 entries give
        // 7, and an empty row adds nothing.
        for (String[] group : DEVICES) n += group.length;
        // Recomputed on every call, so editing DEVICES changes the result without touching this
        // method.
        return n;
    }
}
