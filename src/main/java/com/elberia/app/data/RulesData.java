/*
 * Stores the forum rules as data: SECTIONS gives a heading and subtitle for each group, RULES
 * gives the rules of each group in the same order, and firstNumber gives the number of each
 * group's first rule. Position ties these together, so SECTIONS[i], RULES[i] and firstNumber(i)
 * all describe the same group. The sections hold 5, 7, 3 and 3 rules, and firstNumber is written
 * so the numbering runs on from 1 to 18 without restarting. Nothing here checks the numbers
 * against the array lengths, so changing the rule count in a section means updating firstNumber as
 * well.
 */
package com.elberia.app.data;

/** The forum rules */
public final class RulesData {

    /**
     * Private constructor; the class only holds static data and one lookup, so it is never
     * instantiated.
     */
    private RulesData() {}

    /**
     * Each row is {heading, subtitle}; row order must match the outer order of RULES, because only
     * the index links a heading to its rules.
     */
    public static final String[][] SECTIONS = {
        { "ACCOUNTS", "Usernames & accounts" },
        { "POSTING", "Threads & replies" },
        { "MODERATION", "What happens if rules are broken" },
        { "GOOD TO KNOW", "Before you post" },
    };

    /**
     * Three levels: section, then rule, then a {title, body} pair. Section sizes are 5, 7, 3 and
     * 3, and firstNumber depends on those counts. The numbers in the body texts, such as the 5
     * minute limit, the 100 thread cap and the 600 KB and 250 KB picture sizes, are only wording
     * here; nothing in this class enforces them.
     */
    public static final String[][][] RULES = {
        {
            { "Use safe, letters-only usernames.", "Usernames can only contain letters (A to Z): no numbers, spaces, brackets or symbols of any kind. Don't make accounts with mean, NSFW, racist, racial, hateful or otherwise offensive usernames. Keep it normal and safe. Swears, slurs and similar words are blocked automatically for usernames and in posts." },
            { "Use an alias, not your real name.", "Don't use your real full legal name. Only use aliases or pseudonyms. The same goes for other personal info: never post your address, phone number, school, passwords or anything similar, whether it's yours or someone else's. This includes pictures, so don't post photos or screenshots that show personal info or other people's faces without their permission." },
            { "No impersonation.", "Don't make accounts that could impersonate people or companies (MrBeast, Apple, Tim Cook, DankPods, etc.). A lot of big names, people, companies, operating systems, YouTubers and more are blocked automatically, including misspellings and attempts to hide a name, but the list isn't complete, so impersonating someone is still against the rules even if the name slipped through. Existing accounts that use a blocked name are banned automatically, and everything they posted is deleted." },
            { "One account each, and no dodging bans.", "Only one account is allowed per network and per device, and this is enforced automatically, so using a VPN or a different connection won't let you make another. Don't make extra accounts to get around a ban, a rule or the posting limits." },
            { "Your login is your responsibility.", "There's no email. When you register you get a one-time recovery code: it's the only way to reset a forgotten password. If you lose your password, your username or your recovery code, the account can't be recovered, and we are not responsible for lost access. Save your details somewhere safe and never share your recovery code." },
        },
        {
            { "Don't spam, bully or harass anyone.", "That includes flooding the forum, posting the same thing again and again, trolling, insulting people or targeting a specific person." },
            { "No racist or hateful posts.", "Nothing racist, racial, or that attacks people for who they are (race, religion, gender, sexuality, disability, nationality and so on)." },
            { "Keep it clean.", "No NSFW, sexual, gory or extremely violent content, and nothing that encourages people to hurt themselves or others. This applies to pictures too (including profile pictures). You can attach one JPG, PNG or GIF picture to a thread or reply (no videos or other files). JPGs and PNGs are shrunk automatically before they're uploaded; GIFs are uploaded as they are, so they have to be small (up to 600 KB). You can also add a profile picture to your account, and it can be a GIF too (up to 250 KB); it shows next to your name on threads and replies." },
            { "No scams or dangerous stuff.", "No scams, phishing, malware, fake giveaways, piracy, or buying and selling stolen devices. Don't advertise your own links or channels over and over." },
            { "Stay on topic and be respectful.", "Tech, phones, YouTube and community stuff. Disagreeing is fine, being rude isn't. Check if a thread already exists before making a new one." },
            { "Don't pretend to be staff.", "Don't claim to be an admin, a moderator or Gadgetrix, and don't speak on their behalf." },
            { "Don't try to break the forum.", "No exploiting bugs, no bots or automated posting, and no getting around the limits (one thread and one reply every 5 minutes). If you find a bug, report it instead." },
        },
        {
            { "Rule-breaking has consequences.", "Posts can be deleted, accounts can be banned, everything an account has posted can be removed, and the forum can be closed, with or without a warning. The admin's decisions are final." },
            { "Report problems.", "If you see something that breaks the rules, or you think a ban was a mistake, get in touch through the links on the Socials page (the Discord is the best place)." },
            { "Rules can change.", "These rules may be updated at any time. By creating an account or posting, you agree to follow the current version." },
        },
        {
            { "Posts belong to the people who write them.", "What users post doesn't represent Gadgetrix, and we aren't responsible for it or for links people share." },
            { "Posts don't last forever.", "Old threads are deleted automatically once the forum has more than 100 threads (pinned threads are kept), and anything can be removed at any time. Don't use the forum as a backup or storage." },
            { "Think before you share.", "Everything you post is public and anyone can read it." },
        },
    };

    /** The number of the first rule in each section */
    public static int firstNumber(int sectionIndex) {
        // Each value is the previous section's first number plus its rule count: 1 + 5 = 6, 6 + 7
        // = 13, 13 + 3 = 16. If a rule is added to or removed from a section, every later case has
        // to move by the same amount, or the numbers will skip or repeat.
        switch (sectionIndex) {
            // The first section always starts the list at 1.
            case 0: return 1;
            // 1 plus the five account rules gives 6, so posting rules run from 6 to 12.
            case 1: return 6;   // continues from the account rules
            // 6 plus the seven posting rules gives 13, so the moderation rules are 13 to 15.
            case 2: return 13;  // continues too
            // Reached by index 3 but also by any other value, including negative or too-large
            // indexes, which all return 16 rather than failing. The last section then runs from 16
            // to 18.
            default: return 16; // continues too
        }
    }
}
