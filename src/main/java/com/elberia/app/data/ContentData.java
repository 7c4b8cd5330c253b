/*
 * Keeps every piece of static page text as a public constant so screens can read it directly: the
 * header lines, the four numbered about-page blocks, the one-line intros for the other pages, the
 * social links and the site address. The values are grouped by the page or block they belong to,
 * and nothing here has behaviour; the class only holds strings and string arrays. The numbering in
 * the labels and the order of the array entries are baked into the data, so changing what appears
 * where means editing the values themselves.
 */
package com.elberia.app.data;

/**
 * All the static site content in one place
 */
public final class ContentData {

    /**
     * Private constructor; this is a constants holder and is never instantiated.
     */
    private ContentData() {}

    /**
     * Header text: the short name, the greeting and the lead line are kept separate so each can be
     * styled or placed on its own.
     */
    public static final String HERO_NAME = "Gadgetrix";
    public static final String HERO = "What's up guys, Gadgetrix here!";
    /**
     * The escape at the end is a UTF-16 surrogate pair, so the one symbol it makes counts as two
     * chars in length() and substring().
     */
    public static final String LEAD = "Tech YouTuber, Tech Collector and sometimes a cause of disasters \uD83D\uDC80";

    /**
     * The "01 /" to "04 /" prefixes are part of the strings themselves, so reordering these blocks
     * means renumbering the labels by hand.
     */
    public static final String ABOUT_LABEL = "01 / ABOUT ME";
    public static final String ABOUT_TITLE = "So... who am I?";
    /**
     * Paragraphs are kept in reading order; each array entry is one paragraph, so adding text
     * means adding an entry rather than adding line breaks inside a string.
     */
    public static final String[] ABOUT_PARAS = {
        "I am Gadgetrix, i am 19 years old and i've been doing youtube videos since i was a fetus (okay thats a joke, i was just 8 years old when i started, so pretty much a whole decade of my life lol), ever since i was a kid i loved having phones and i just liked tech in general, heck i remember when i used to crop phones out of magazines and pretend to play with them and stuff even tho they we're just pieces of cropped paper... nonetheless it was fun!",
        "and yeah 11 years later, i own over 100 phones, i make youtube videos about them and whenever disaster strucks and things dont go towards my plan... i sometimes crash out too lol",
        "welp thats pretty much all about me, thanks for reading!",
    };

    public static final String FUN_LABEL = "02 / FUN FACT";
    public static final String FUN_QUOTE = "People think i am russian or french by accent sometimes, lol";

    /**
     * The status block is three pieces: a label, a short line of text and a separate shrug string,
     * so the shrug can be shown on its own.
     */
    public static final String STATUS_LABEL = "03 / CURRENT STATUS";
    public static final String STATUS_TEXT = "Just shrugging mate";
    /**
     * The backslash is doubled because Java needs that to hold one literal backslash; the unicode
     * escapes keep the source file plain ASCII.
     */
    public static final String STATUS_SHRUG = "\u00AF\\_(\u30C4)_/\u00AF";

    public static final String SUPPORT_LABEL = "04 / SUPPORT THE SITE";
    public static final String SUPPORT_TITLE = "Enjoying the website?";
    /**
     * The body, button text and link below make up one block; the link is the button's target.
     */
    public static final String SUPPORT_BODY = "If you'd like to help keep the website running, you can leave a small donation on Tipeeestream. Donations are only for supporting the website and are completely optional. Nothing is locked behind them, and just visiting and having fun here is already more than enough, thank you!";
    public static final String SUPPORT_BUTTON = "Support on Tipeeestream";
    public static final String SUPPORT_URL = "https://www.tipeeestream.com/gadgetrix/donation";

    /**
     * The intros below are one per page and are plain text. The limits and policies they describe
     * are not enforced by anything in this class.
     */
    public static final String FORUM_SUB = "You can ask questions, share your phone collection, talk about technology, share custom roms & custom recoveries and so on, only tech related stuff! And also please read the rules first before you make an account!";
    public static final String FORUM_NOTE = "(We don't ban people for nothing here)";

    public static final String STORE_SUB = "Phones and other things I'm selling. Everything is sold on Vinted: nothing is bought on this website, the button on each listing just takes you to the listing on Vinted, where payment and everything else is handled.";
    public static final String CHAT_SUB = "A chatroom for people with a Forum account. Anyone can read it, but you need to be logged in on the Forum page to write. Keep it friendly and read the rules first.";
    public static final String BLOG_SUB = "Posts written by me, Gadgetrix. Just updates and thoughts, with no likes or replies here. If you want to talk about something, head over to the Forum or the Chat.";
    public static final String ACCOUNT_SUB = "Log in to post on the forum, reply, give hearts and use the chat. There is no email recovery - your recovery code is the only way back in.";
    public static final String RULES_SUB = "Read these before making an account or posting. By using the forum, you agree to follow them.";
    public static final String COLLECTION_SUB = "My current phone and tablet collection. I'll update this list whenever I get a new device.";
    public static final String SOCIALS_SUB = "Follow along, watch the videos, or come hang out with the community.";
    public static final String CUSTOMISE_SUB = "Pick a theme for the app. It's saved on this device, so it stays next time you open it.";
    /**
     * Shown next to the theme picker, separate from the intro above it so it can be styled as a
     * small note.
     */
    public static final String CUSTOMISE_NOTE = "Only you see your theme. Nobody else's view changes.";

    /** YouTube, Instagram, TikTok, X, Discord */
    public static final String[][] SOCIALS = {
        { "YouTube", "https://www.youtube.com/@Gadgetrix" },
        { "Instagram", "https://www.instagram.com/gadgetrix" },
        { "TikTok", "https://www.tiktok.com/@gadgetrix" },
        { "X", "https://x.com/gadgetrix" },
        { "Discord Server", "https://discord.gg/EXAMPLEINVITE" },
    };

    /** The site's URL */
    public static final String SITE_URL = "https://gadgetrix.example/";
}
