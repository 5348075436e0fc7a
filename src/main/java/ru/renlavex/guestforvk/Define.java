/*
 * Holds shared configuration strings and constants that the rest of the app reads through static
 * access; it has no methods and keeps no state besides these fields. Some fields are final
 * compile-time constants, while others are plain static fields that any code can reassign at run
 * time, and every reader then sees the new value. The nested VkUser class maps each user field
 * name to an identical string so callers can refer to keys by symbol instead of typing literals.
 */
package ru.renlavex.guestforvk;

public class Define {
    /**
     * As a final boolean constant, this value is copied into calling classes when they compile, so
     * changing it takes effect only after those callers are rebuilt.
     */
    public static final boolean LOG_ENABLE = true;
    public static final String TAG = "MyLogs";
    /**
     * Entries are joined by bare commas with no spaces, six in all; because the field is not
     * final, code elsewhere may replace it before it is read.
     */
    public static String SCOPE = "friends,notifications,status,wall,photos,groups";
    public static String APP_KEY = "YOUR_BASE64_LICENSE_KEY";
    /**
     * These identifiers, like SCOPE and APP_KEY, are mutable statics, so any reassignment is
     * shared across the whole process.
     */
    public static String PRODUCT_ID = "paid_version";
    public static String PRODUCT_ID2 = "paid_version2";
    public static String PRODUCT_ID_20 = "paid_20";
    public static String PRODUCT_ID_50 = "paid_50";
    public static String PRODUCT_ID_100 = "paid_100";
    public static String PRODUCT_ID_500 = "paid_500";
    public static String PRODUCT_ID_1000 = "paid_1000";

    /**
     * Entries are separated by a comma followed by a space, unlike SCOPE. The list is narrower
     * than VkUser: keys such as first_name, id, timezone or instagram appear there but not here,
     * so adding a key to VkUser does not add it to this string.
     */
    public static final String ALL_FIELDS = "sex, bdate, city, country, photo_50, photo_100, photo_200_orig, photo_200, photo_400_orig, photo_max, photo_max_orig, domain, contacts, connections, education, universities, schools, status, last_seen, relation, relatives, counters, screen_name, personal, wall_comments, activities, interests, music, movies, tv, books, about, games, quotes, online, can_post, can_see_all_posts, can_see_audio, can_write_private_message, can_send_friend_request, nickname, followers_count, site, deactivated, verified, photo_id";

    /**
     * Being a boxed Integer, this is not a compile-time constant, so callers read it at run time
     * instead of inlining it.
     */
    public static final Integer EXECUTE_QUERY_COUNT = 24;

    /**
     * Each field's value equals its own name, making the fields symbolic aliases for those
     * strings; the fields are not final, so they can be reassigned.
     */
    public static class VkUser {
        public static String first_name = "first_name";
        public static String last_name = "last_name";
        public static String id = "id";
        public static String sex = "sex";
        public static String bdate = "bdate";
        public static String city = "city";
        public static String country = "country";
        public static String photo_50 = "photo_50";
        public static String photo_100 = "photo_100";
        public static String photo_200_orig = "photo_200_orig";
        public static String photo_200 = "photo_200";
        public static String photo_400_orig = "photo_400_orig";
        public static String photo_max = "photo_max";
        public static String photo_max_orig = "photo_max_orig";
        public static String photo_id = "photo_id";
        public static String online = "online";
        public static String online_mobile = "online_mobile";
        public static String domain = "domain";
        public static String has_mobile = "has_mobile";
        public static String contacts = "contacts";
        public static String connections = "connections";
        public static String site = "site";
        public static String education = "education";
        public static String universities = "universities";
        public static String schools = "schools";
        public static String can_post = "can_post";
        public static String can_see_all_posts = "can_see_all_posts";
        public static String can_see_audio = "can_see_audio";
        public static String can_write_private_message = "can_write_private_message";
        public static String can_send_friend_request = "can_send_friend_request";
        public static String status = "status";
        public static String last_seen = "last_seen";
        public static String common_count = "common_count";
        public static String relation = "relation";
        public static String relatives = "relatives";
        public static String counters = "counters";
        public static String screen_name = "screen_name";
        public static String maiden_name = "maiden_name";
        public static String timezone = "timezone";
        public static String occupation = "occupation";
        public static String activities = "activities";
        public static String interests = "interests";
        public static String music = "music";
        public static String movies = "movies";
        public static String tv = "tv";
        public static String books = "books";
        public static String games = "games";
        public static String about = "about";
        public static String quotes = "quotes";
        public static String verified = "verified";
        public static String deactivated = "deactivated";
        public static String followers_count = "followers_count";
        public static String nickname = "nickname";
        public static String personal = "personal";
        public static String political = "political";
        public static String langs = "langs";
        public static String inspired_by = "inspired_by";
        public static String people_main = "people_main";
        public static String religion = "religion";
        public static String life_main = "life_main";
        public static String smoking = "smoking";
        public static String alcohol = "alcohol";
        public static String skype = "skype";
        public static String twitter = "twitter";
        public static String facebook = "facebook";
        public static String livejournal = "livejournal";
        public static String instagram = "instagram";
        public static String wall_comments = "wall_comments";
    }


}
