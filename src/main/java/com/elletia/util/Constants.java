/*
 * Holds the app's shared string keys, numeric codes, URL fragments, date patterns and regular
 * expressions as static members, plus one static helper that reads the wall clock. The URL members
 * are pieces: a caller joins a _BEGIN prefix, its own location or point text, and an _END suffix.
 * Several members depend on others declared here. CHANNEL_WORKERS is filled from the channel
 * strings. The two support codes are indexes into SUPPORT_TYPES. The duration constants near the
 * end build on one another in a chain.
 */
package com.elletia.util;

import java.util.ArrayList;

/**
 * 
 * Constant values used in the application, provided here with static access.
 *
 */
public class Constants {

    /**
     * SharedPreferences are opened by file name, so every reader and writer must pass this exact
     * string; a different spelling opens a separate, empty preferences file.
     */
    public static final String SHARED_PREF_FILE_NAME = "com.elletia.sharedPref";

    // CacheDir names
    public static final String PROFILE_PIC_CACHE_DIR = "profile_pic_cache";
    /**
     * Each cache directory name differs from the others, so each image cache gets its own
     * directory and no two caches write into the same files.
     */
    public static final String IMAGE_FULLSCREEN_CACHE = "image_fullscreen_cache";
    public static final String IMAGE_CACHE_DIR = "thumbs";
    public static final String IMAGE_CACHE_DETAIL_DIR = "image_detail_cache";
    public static final String PARTY_LIST_CACHE_DIR = "party_list_image_cache";
    public static final String ISSUE_VOL_CACHE_DIR = "issue_vol_image_cache";
    public static final String BUZZ_SLIDER_CACHE_DIR = "buzz_slider";

    /**
     * Intent extra keys carry the package name as a prefix, as Android advises for extras, so they
     * don't clash with keys set by the framework or other apps; lookup is by exact string, so
     * sender and receiver must use the same constant.
     */
    public static final String EXTRA_TITLE = "com.elletia.title";
    public static final String EXTRA_ID = "com.elletia.id";
    public static final String EXTRA_DRAWABLE = "com.elletia.extra.drawable";
    public static final String EXTRA_DRAWABLE_NORMAL = "com.elletia.d_normal";
    public static final String EXTRA_DRAWABLE_ACTIVATED = "com.elletia.d_activated";
    public static final String EXTRA_DRAWABLE_MENU_ITEM = "com.elletia.d_menu_item";
    public static final String EXTRA_LOCAL_ID = "com.elletia.extra.localId";
    public static final String EXTRA_DATE = "com.elletia.date";
    public static final String EXTRA_PROFILE_ID = "com.elletia.extra.profileId";
    public static final String EXTRA_PROFILE_NAME = "com.elletia.extra.profileName";
    public static final String EXTRA_INTENT_SHARE_PROFILE = "com.elletia.intent.extra.share.profile";
    public static final String EXTRA_INTENT_NEW_BUZZ_POST = "com.elletia.intent.extra.new.buzz";
    public static final String EXTRA_PARTY_ID = "com.elletia.extra.partyId";
    public static final String EXTRA_IMAGE_URL = "com.elletia.extra.image_url";
    public static final String EXTRA_IMAGE_URLS = "com.elletia.extra.image_urls";
    public static final String EXTRA_PAGE_MODE = "com.elletia.pagemode";
    public static final String EXTRA_SUPPORT_TYPE = "com.elletia.extra.supportType";
    public static final String EXTRA_ISSUE_VOL_LIST = "com.elletia.extra.issuevollist";
    public static final String EXTRA_ASSIGNED_VOL_EXISTS = "com.elletia.extra.issue.assignedvol.exists";
    public static final String EXTRA_EDIT_PERMISSION = "com.elletia.extra.editPermission";
    public static final String EXTRA_ASSIGNED_VOL_PROFILE_ID = "com.elletia.extra.issue.assignedvol.profileid";
    public static final String EXTRA_ISSUE_SERIAL_NO = "com.elletia.extra.issue.serialno";

    /**
     * The three modes share one prefix and differ only in the last segment, so compare them with
     * equals; a startsWith test on the shared prefix would match all three.
     */
    public static final String PAGE_MODE_VIEW = "com.elletia.pagemode.view";
    public static final String PAGE_MODE_CREATE = "com.elletia.pagemode.create";
    public static final String PAGE_MODE_EDIT = "com.elletia.pagemode.edit";

    /**
     * SimpleDateFormat-style pattern: d is the unpadded day, MMM the short month name, h the
     * unpadded 12-hour hour and a the AM/PM marker, so a time of 15:07 prints as "3:07 PM" in an
     * English locale; month names and the marker follow the formatter's locale.
     */
    public static final String DATE_TOAST_FORMAT = "d MMM yyyy, h:mm a";
    /**
     * Differs from DATE_TOAST_FORMAT only in the separator placed between the date part and the
     * time part.
     */
    public static final String DATE_ABS_SUBTITLE_FORMAT = "d MMM yyyy ~ h:mm a";
    /**
     * Uses a dot rather than a colon between hour and minute, so 15:07 prints as "3.07 PM".
     */
    public static final String DISCUSS_LIST_TIME_FORMAT = "h.mm a";
    public static final String BUZZ_LIST_DATE_FORMAT = "d MMM";
    /**
     * Same pattern text as BUZZ_LIST_DATE_FORMAT, but a separate constant; editing one leaves the
     * other list's dates unchanged.
     */
    public static final String ISSUE_LIST_DATE_FORMAT = "d MMM";
    public static final String ISSUE_WORKER_LIST_DATE_FORMAT = "d MMM h:mm a";
    public static final String STRICTLY_DATE_FORMAT = "d MMM yyyy";

    // notification constants
    public static final int NOTIFICATION_ID = 100;
    public static final String EXTRA_DATA = "com.elletia.extra.data";

    /**
     * The prefix ends at "latlng=", so the caller appends the latitude and longitude directly
     * after it.
     */
    public static final String MAP_REVERSE_GEOCODE_URL_BEGIN = "http://maps.googleapis.com/maps/api/geocode/json?latlng=";
    /**
     * This prefix ends at "markers=". The caller appends a location, then one of the three _END
     * suffixes below to set the size. With the thumbnail suffix that asks for a 100x100 map, and
     * scale=2 requests twice the pixel density.
     */
    public static final String STATIC_MAP_COMMON_URL_BEGIN = "http://maps.google.com/maps/api/staticmap?zoom=15&sensor=false&scale=2&markers=";
    public static final String STATIC_MAP_THUMB_URL_END = "&size=100x100";
    public static final String STATIC_MAP_BANNER_URL_END = "&size=400x220";
    public static final String STATIC_MAP_FACEBOOK_SHARE_PICTURE_URL_END = "&size=600x300";
    /**
     * The single %s takes the user id through String.format; calling String.format on this string
     * with no argument throws MissingFormatArgumentException.
     */
    public static final String STATIC_FACEBOOK_AVATAR_L_URL = "https://graph.facebook.com/%s/picture?type=large";
    /**
     * Centres the map instead of placing a marker: the prefix ends at "center=", the centre goes
     * next, and STATIC_MAP_WORK_AREA_SMALL_URL_END adds zoom 14 and a 300x300 size.
     */
    public static final String STATIC_MAP_WORK_AREA_URL_BEGIN = "http://maps.google.com/maps/api/staticmap?sensor=false&scale=2&center=";
    public static final String STATIC_MAP_WORK_AREA_SMALL_URL_END = "&zoom=14&size=300x300";

    /**
     * Same text as STATIC_MAP_WORK_AREA_URL_BEGIN; the polygon variant differs only in its end,
     * which uses zoom 12, and in the path segment.
     */
    public static final String STATIC_MAP_WORK_AREA_POLY_URL_BEGIN = "http://maps.google.com/maps/api/staticmap?sensor=false&scale=2&center=";
    public static final String STATIC_MAP_WORK_AREA_POLY_URL_END = "&zoom=12&size=300x300";
    /**
     * The segment already ends with "|", so the caller appends points joined by "|" right after
     * it; the outline is drawn blue with weight 2.
     */
    public static final String STATIC_MAP_WORK_AREA_POLY_URL_PATH = "&path=color:blue|fillcolor:0x0000FF1D|weight:2|";

    /**
     * Key under which one of the four FETCH_TYPE_ codes (0 to 3) is passed; the codes are
     * distinct, so a switch can use each as its own case.
     */
    public static final String FETCH_TYPE = "fetchType";
    public static final int FETCH_TYPE_SELF = 0; // fetching own profile
    public static final int FETCH_TYPE_PROFILE = 1; // fetching workerProfile
    public static final int FETCH_TYPE_LOCAL = 2; // fetching local profiles
    public static final int FETCH_TYPE_SEARCH = 3; // fetching search-list

    /**
     * Channel names are lowercase, underscore-separated and compared as exact strings;
     * CHANNEL_PARTY_WORKER is not one of the entries of CHANNEL_WORKERS.
     */
    public static final String CHANNEL_POLITICIAN = "politician";
    public static final String CHANNEL_COMMON_CITIZEN = "common_citizen";
    public static final String CHANNEL_PARTY_WORKER = "party_worker";

    public static final String CHANNEL_ALL = "all";
    /**
     * Private, so code outside this class sees the value only as an entry of CHANNEL_WORKERS.
     */
    private static final String CHANNEL_SOCIAL_WORKER = "social_worker";

    /**
     * Double-brace initialization makes an anonymous ArrayList subclass whose instance initializer
     * adds "politician" then "social_worker". Both are compile-time constants, so they hold their
     * values before this runs.
     */
    public static final ArrayList<String> CHANNEL_WORKERS = new ArrayList<String>() {{
        add(CHANNEL_POLITICIAN);
        add(CHANNEL_SOCIAL_WORKER);
    }};


    /**
     * Position codes are short uppercase strings matched case-sensitively; DSG_POS_NA is "NA", a
     * different string from NA_CODE's "NOT_AVAILABLE".
     */
    public static final String DSG_POS_MP = "MP";
    public static final String DSG_POS_MLA = "MLA";
    public static final String DSG_POS_LOC = "LOC";
    public static final String DSG_POS_NA = "NA";

    public static final String DSG_STATUS_ASP = "ASP";
    public static final String DSG_STATUS_SIT = "SIT";

    /**
     * The key text "workerType" is separate from the four three-letter codes that follow, which
     * are distinct from each other so equals tells each type apart.
     */
    public static final String WORKER_TYPE = "workerType";
    public static final String WORKER_TYPE_POLITICIAN = "POL";
    public static final String WORKER_TYPE_SOCIAL_WORKER = "SOW";
    public static final String WORKER_TYPE_COMMON_MAN = "COM";
    public static final String WORKER_TYPE_PARTY_WORKER = "PWK";

    public static final String NA_CODE = "NOT_AVAILABLE";
    public static final String IS_PROFILE_TYPE_SELF = "isProfileTypeSelf";

    /**
     * Support actions are looked up by position: SUPPORT_TYPES[4] is "VOL_ACC" and
     * SUPPORT_TYPES[5] is "VOL_DIS", matching the two codes below, so inserting or reordering
     * entries shifts those indexes. The array has seven entries, so any index outside 0 to 6
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] SUPPORT_TYPES = {
            "FOL",
            "UNFOL",
            "VOL",
            "UNVOL",
            "VOL_ACC",  // 4
            "VOL_DIS",  // 5
            "VOL_REM"
    };

    /**
     * Index into SUPPORT_TYPES: SUPPORT_TYPES[SUPPORT_VOL_ACC_CODE] evaluates to "VOL_ACC".
     */
    public static int SUPPORT_VOL_ACC_CODE = 4;
    /**
     * SUPPORT_TYPES[SUPPORT_VOL_DIS_CODE] evaluates to "VOL_DIS".
     */
    public static int SUPPORT_VOL_DIS_CODE = 5;

    // PUSH NOTIFICATIONS CONSTANTS
    public static final String PUSH_NEW_COMMENT_ACTION = "com.elletia.push.newcomment";
    /**
     * Each push action is a distinct string, so a receiver can route on it with equals; they all
     * begin with "com.elletia.push.".
     */
    public static final String PUSH_UPDATE_ACTION = "com.elletia.push.updaterequest";
    public static final String PUSH_APP_UPDATE_ACTION = "com.elletia.push.appupdate";
    public static final String PUSH_NEW_ISSUE_ACTION = "com.elletia.push.newissue";
    public static final String PUSH_MARK_WORKING_ACTION = "com.elletia.push.markworking";
    public static final String PUSH_MARK_RESOLVED_ACTION = "com.elletia.push.markresolved";
    public static final String PUSH_REJECTED_BY_OWNER_ACTION = "com.elletia.push.rejectedbyowner";
    public static final String PUSH_RES_APPROVED_ACTION = "com.elletia.push.resapproved";
    public static final String PUSH_VOLUNTEER_RESPONSE_ACTION = "com.elletia.push.volunteer.response";
    public static final String PUSH_VOLUNTEER_PERMISSION_ACTION = "com.elletia.push.volunteer.permission";
    /**
     * The delegate actions come in request, request-accepted and request-rejected forms; only the
     * resolved path has a rejected variant here.
     */
    public static final String PUSH_MARK_DEL_WORKING_REQUEST_ACTION = "com.elletia.push.markdelegateworking.request";
    public static final String PUSH_MARK_DEL_RESOLVED_REQUEST_ACTION = "com.elletia.push.markdelegateresolved.request";
    public static final String PUSH_MARK_DEL_WORKING_REQ_ACCEPTED_ACTION = "com.elletia.push.markdelegateworking.requestaccepted";
    public static final String PUSH_MARK_DEL_RESOLVED_REQ_ACCEPTED_ACTION = "com.elletia.push.markdelegateresolved.requestaccepted";
    public static final String PUSH_MARK_DEL_RESOLVED_REQ_REJECTED_ACTION = "com.elletia.push.markdelegateresolved.requestrejected";

    /**
     * These identifiers are camelCase words without the package prefix, unlike the dotted action
     * strings above.
     */
    public static final String PUSH_COMMENT_NTFN = "pushCommentNotification";
    public static final String PUSH_REJECTED_BY_OWNER_NTFN = "pushNtfRejectedByOwner";
    public static final String PUSH_RES_APPROVED_NTFN = "pushNtfResolutionApproved";
    public static final String PUSH_NEW_ISSUE_TO_WORKERS_NTFN = "sendNewIssueToWorkersNtfn";
    public static final String PUSH_NEW_ISSUE_TO_PUBLIC_NTFN = "sendNewIssueToPublicNtfn";

    public static final String PUSH_MARK_RESOLVED_NTFN = "pushMarkResNotification";
    public static final String PUSH_MARK_WORKING_NTFN = "pushMarkWorkingNotification";
    public static final String PUSH_UPDATE_SYNC_NTFN = "pushUpdateSyncNtfn";
    /**
     * 604800 = 7 × 24 × 3600, a week in seconds. WEEK_IN_MS below holds the same week as
     * 604,800,000 milliseconds, so the two differ by a factor of 1000.
     */
    public static final long PUSH_EXPIRY_INTERVAL = 604800L; // one week in seconds
    public static final int ERROR_CODE_ONE_ACCOUNT_ALLOWED = 401;

    public static final int PARSE_CLOUD_CODE_VALIDATION_FAILED = 142;

    /**
     * After "com.elletia." each action names the sending role (facer, worker, owner, moderator or
     * anon) and ends with the audience in capitals, so the mark-resolved event, for one, exists
     * once for FACER and once for OWNER.
     */
    public static final String PUSH_ISSUE_FACING_WORKER_NOTIFY_ACTION = "com.elletia.facer.push.issue.facing.WORKER.NOTIFY";
    public static final String PUSH_ISSUE_MARK_RESOLVED_FACER_NOTIFY_ACTION = "com.elletia.worker.push.issue.mark.resolved.FACER.NOTIFY";
    public static final String PUSH_ISSUE_MARK_RESOLVED_OWNER_NOTIFY_ACTION = "com.elletia.worker.push.issue.mark.resolved.OWNER.NOTIFY";
    public static final String PUSH_ISSUE_MARK_RESOLUTION_APPROVED_NEARBY_NOTIFY_ACTION = "com.elletia.owner.push.issue.resolution.approved.NEARBY.NOTIFY";
    public static final String PUSH_ISSUE_MARK_RESOLUTION_APPROVED_WORKER_NOTIFY_ACTION = "com.elletia.owner.push.issue.resolution.approved.WORKER.NOTIFY";
    public static final String PUSH_ISSUE_MARK_RESOLUTION_REJECTED_WORKER_NOTIFY_ACTION = "com.elletia.owner.push.issue.resolution.rejected.WORKER.NOTIFY";
    public static final String PUSH_ISSUE_MARK_WORKING_OWNER_NOTIFY_ACTION = "com.elletia.worker.push.issue.mark.working.OWNER.NOTIFY";
    public static final String PUSH_ISSUE_MARK_WORKING_FACER_NOTIFY_ACTION = "com.elletia.worker.push.issue.mark.working.FACER.NOTIFY";
    public static final String PUSH_ISSUE_MARK_CLOSED_NEARBY_NOTIFY_ACTION = "com.elletia.worker.push.issue.mark.closed.NEARBY.NOTIFY";
    public static final String PUSH_ISSUE_MARK_CLOSED_WORKER_NOTIFY_ACTION = "com.elletia.worker.push.issue.mark.closed.WORKER.NOTIFY";
    public static final String PUSH_ISSUE_RESOLUTION_PROOF_UPDATE_OWNER_NOTIFY_ACTION = "com.elletia.worker.push.issue.resolution.proof.update.OWNER.NOTIFY";
    public static final String PUSH_ISSUE_WORKER_REVIEW_WORKER_NOTIFY_ACTION = "com.elletia.worker.push.issue.worker.review.WORKER.NOTIFY";
    public static final String PUSH_ISSUE_REVIEW_COMPLETE_OWNER_NOTIFY_ACTION = "com.elletia.moderator.push.issue.review.complete.OWNER.NOTIFY";
    public static final String PUSH_ISSUE_COMMENT_NEW_CUSTOM_NOTIFY_ACTION = "com.elletia.owner.push.issue.comment.new.CUSTOM.NOTIFY";

    /**
     * PUSH_ISSUE_SINGLE_REMOVE_BROADCAST_ACTION and PUSH_BUZZ_SINGLE_REMOVE_BROADCAST_ACTION have
     * no role segment after "com.elletia."; the other actions in this group do.
     */
    public static final String PUSH_SUPPORT_GIVEN_WORKER_NOTIFY_ACTION = "com.elletia.worker.push.support.given.WORKER.NOTIFY";
    public static final String PUSH_ANON_SUPPORT_GIVEN_WORKER_NOTIFY_ACTION = "com.elletia.anon.push.support.given.WORKER.NOTIFY";
    public static final String PUSH_ISSUE_NEW_WORKER_NOTIFY_ACTION = "com.elletia.owner.push.issue.new.WORKER.NOTIFY";
    public static final String PUSH_ISSUE_NEW_LOCAL_BROADCAST_ACTION = "com.elletia.owner.push.issue.new.LOCAL.BROADCAST";
    public static final String PUSH_ISSUE_SINGLE_REMOVE_BROADCAST_ACTION = "com.elletia.push.issue.single.remove.LOCAL.BROADCAST";
    public static final String PUSH_BUZZ_SINGLE_REMOVE_BROADCAST_ACTION = "com.elletia.push.buzz.single.remove.LOCAL.BROADCAST";
    public static final String PUSH_BUZZ_NEW_FOLLOWERS_BROADCAST_ACTION = "com.elletia.owner.push.buzz.new.FOLLOWERS.BROADCAST";
    public static final String PUSH_BUZZ_NEW_LOCAL_BROADCAST_ACTION = "com.elletia.owner.push.buzz.new.LOCAL.BROADCAST";

    // engagement setting constants
    public static final long CONFIG_REFRESH_INTERVAL_MS = 12 * 60 * 60 * 1000;

    // Push message structure
    public static final String PUSH_INTENT_EXTRA_SWITCH_TAB = "com.elletia.push.intent.extra.switchtab";

    // CameraUtils constants
    public static final int GALLERY_IMAGE_REQUEST_CODE = 1;
    /**
     * The gallery code is 1 and the camera code is 2, so onActivityResult can tell the two pickers
     * apart by requestCode; WORK_AREA_MAP_CODE takes 3.
     */
    public static final int CAMERA_IMAGE_REQUEST_CODE = 2;

    // request codes
    public static final int WORK_AREA_MAP_CODE = 3;

    /**
     * Booleans kept as integers use 1 and 0. Boolean.parseBoolean(STRING_TRUE) returns true, and
     * that parse ignores case.
     */
    public static final int INT_TRUE = 1;
    public static final int INT_FALSE = 0;
    public static final String STRING_TRUE = "true";
    public static final String STRING_FALSE = "false";
    public static final int DEFAULT_COUNT = 0; // default value for the count of fetching objects
    /**
     * FLAG_SET and FLAG_RESET have the same values as INT_TRUE and INT_FALSE, so comparing across
     * the two pairs gives equal results.
     */
    public static final int FLAG_SET = 1;
    public static final int FLAG_RESET = 0;
    public static final int DEFAULT_VERSION = 0;

    /**
     * HH is the 24-hour field and SSS the milliseconds, so 15:07:09.5 prints as "15:07:09.500"; a
     * space, not 'T', separates date and time.
     */
    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * 'T' and 'Z' are quoted, so SimpleDateFormat writes and expects them as literal text; the Z
     * is not read as a zone, and the time is in the formatter's own time zone unless that zone is
     * set to UTC.
     */
    public static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * COMMA and COMMA_SEP differ by a trailing space: joining "a" and "b" gives "a,b" with one and
     * "a, b" with the other.
     */
    public static final String COMMA = ",";
    public static final String COMMA_SEP = ", ";
    public static final String HYPHEN = "-";
    /**
     * Always "\n", whatever the platform's line separator is.
     */
    public static final String NEW_LINE = "\n";
    public static final String PERIOD = ".";
    public static final String SINGLE_WHITESPACE = " ";

    // address formats
    public static final int ADDR_FORMAT_FULL = 0;
    /**
     * ADDR_FORMAT_FULL is 0 and ADDR_FORMAT_NEAR_LOCALITY is 1, so the two formats can be told
     * apart in a switch.
     */
    public static final int ADDR_FORMAT_NEAR_LOCALITY = 1;

    /**
     * Lowercase values; equals is case-sensitive, so "Male" matches neither.
     */
    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";

    // parse default info
    public static final String DEFAULT_COUNTRY_CODE = "IND";
    public static final String IND_PARTY_CODE = "INDEPENDENT";
    /**
     * The language code has two letters while DEFAULT_COUNTRY_CODE has three.
     */
    public static final String DEFAULT_LANGUAGE_CODE = "en";


    /**
     * Parse Error codes and description Network connection error
     */
    public static final int PARSE_NETWORK_ERROR_CODE = 100;
    /**
     * PARSE_INVALID_LOGIN_ERROR_CODE and PARSE_NO_RESULTS_ERROR_CODE are both 101, so a test on
     * the number alone can't tell them apart, and one switch can't list both as case labels
     * because duplicate labels don't compile.
     */
    public static final int PARSE_INVALID_LOGIN_ERROR_CODE = 101;
    public static final int PARSE_NO_RESULTS_ERROR_CODE = 101; // invalid query
    public static final int PARSE_INVALID_EMAIL_ERROR_CODE = 125;
    public static final int PARSE_USERNAME_ALREADY_TAKEN_CODE = 202;

    public static final int PARSE_FACEBOOK_ANOTHER_PARSE_USER_LINKED_EXISTS = 208;
    public static final int PARSE_INVALID_SESSION_TOKEN = 209;

    /**
     * The 9xx codes are not declared in numeric order (933 comes before 932, and 941 before 939),
     * so look one up by its value rather than by where it sits here.
     */
    public static final int PARSE_BUZZ_REMOVED_CODE = 921;
    public static final int PARSE_BUZZ_SPAM_CODE = 922;
    public static final int PARSE_BUZZ_ABUSIVE_CODE = 923;
    public static final int PARSE_SUPPORT_EXISTS = 924;
    public static final int PARSE_VOL_FOR_OTHER_EXISTS = 925;
    public static final int PARSE_VOL_SUPPORT_REMOVED = 926;
    public static final int PARSE_ISSUE_ALREADY_MARKED_BY_ME = 930;
    public static final int PARSE_ISSUE_ALREADY_MARKED_BY_MEMBER = 931;
    public static final int PARSE_ISSUE_ALREADY_MARK_REQ_BY_ME = 933;
    public static final int PARSE_PERMISSION_NOT_GRANTED = 932;
    public static final int PARSE_NOT_AUTHORIZED_TO_COMMENT = 934;
    public static final int PARSE_DISPLAY_NAME_INVALID = 935;
    public static final int PARSE_DISPLAY_NAME_TAKEN = 936;
    /**
     * 911 is a separate code from PARSE_ISSUE_REMOVED_DELETED's 940, so a check for one does not
     * catch the other.
     */
    public static final int PARSE_ISSUE_REMOVED_CODE = 911;

    public static final int PARSE_BUZZPOST_REMOVED_DELETED = 942;
    public static final int PARSE_BUZZPOST_MATCHKEY_EXISTS = 941;
    public static final int PARSE_ISSUE_MATCHKEY_EXISTS = 939;
    public static final int PARSE_ISSUE_REMOVED_DELETED = 940;
    public static final int PARSE_ISSUE_FLAG_EXISTS = 938;

    /**
     * Each string is the exact, case-sensitive cloud function name sent to the server; renaming
     * the Java constant changes nothing at run time, while editing the value calls a different
     * function.
     */
    public static final String REPORT_ABUSE_BUZZ_FUNCTION = "reportAbuseBuzzPost";
    public static final String SUPPORT_WORKER_FUNCTION = "supportWorker";
    public static final String UNSUPPORT_WORKER_FUNCTION = "unSupportWorker";
    public static final String FOLLOW_WORKER_FUNCTION = "followWorker";
    public static final String UNFOLLOW_WORKER_FUNCTION = "unFollowWorker";
    public static final String SUBMIT_ISSUE_WORKER_REVIEW_FUNCTION = "submitIssueWorkerReview";
    public static final String POST_NEW_COMMENT_FUNCTION = "postNewComment";
    public static final String POST_NEW_ISSUE_COMMENT_FUNCTION = "postNewIssueComment";
    public static final String FETCH_COMMENTS_LIST_FUNCTION = "fetchCommentsList";
    public static final String FETCH_ISSUE_COMMENT_LIST_FUNCTION = "fetchIssueCommentList";
    public static final String FETCH_WORKER_PROFILE_ID_LIST_SUPPORTED_BY_ME_FUNCTION = "fetchWorkerListSupportedByMe";
    public static final String FETCH_WORKER_PROFILE_ID_LIST_SUPPORTED_BY_ME_WITH_PASSIVE_FUNCTION = "fetchWorkerListSupportedByMeWithPassive";
    public static final String RESPOND_VOLUNTEER_REQUEST_FUNCTION = "respondVolunteerRequest";
    public static final String ASSIGN_ISSUE_DELEGATE_FUNCTION = "assignIssueDelegate";
    public static final String VOLUNTEER_UNVOLUNTEER_FUNCTION = "volunteerUnvolunteerWorker";
    /**
     * Here the constant name and its value differ: this sends "respondIssueDelResolution", and
     * EDIT_VOL_PERMISSION_FUNCTION sends "updateVolunteerPermission", so search by value.
     */
    public static final String RESPOND_ISSUE_DELEGATE_FUNCTION = "respondIssueDelResolution";
    public static final String GET_RESOLUTION_PROOF_FUNCTION = "getResolutionProof";
    public static final String ADD_RESOLUTION_PROOF_FUNCTION = "addResolutionProof";
    public static final String CHECK_ISSUE_EDITABLE_FUNCTION = "checkIfIssueIsEditable";
    public static final String FETCH_ISSUE_VOLUNTEERS_FUNCTION = "fetchIssueVolunteers";
    public static final String FETCH_ISSUE_WORKER_LIST_FUNCTION = "fetchIssueWorkerList";
    public static final String FETCH_MY_SUPPORT_FOR_WORKER_FUNCTION = "fetchMySupportForWorker";
    public static final String FETCH_SUPPORTER_LIST_FOR_WORKER_FUNCTION = "fetchSupporterListForWorker";
    public static final String FETCH_PROFILE_MEMBERS_LIST_FUNCTION = "fetchProfileMembersList";
    public static final String UNSUPPORT_PASSIVE_WORKER_FUNCTION = "unSupportPassiveWorker";
    public static final String SUPPORT_PASSIVE_WORKER_FUNCTION = "supportPassiveWorker";
    public static final String UPDATE_WORKER_PROFILE_FUNCTION = "updateWorkerProfile";
    public static final String EDIT_VOL_PERMISSION_FUNCTION = "updateVolunteerPermission";
    public static final String FETCH_BUZZ_FEED_FUNCTION = "fetchBuzzFeed";
    public static final String DELETE_BUZZ_FUNCTION = "deleteBuzzPost";
    public static final String SUBMIT_BUZZ_POST_FUNCTION = "submitBuzzPost";
    public static final String UPDATE_BUZZ_POST_FUNCTION = "updateBuzzPost";
    public static final String LIKE_DISLIKE_BUZZ_FUNCTION = "likeUnlikeBuzzPost";
    public static final String FETCH_ISSUE_FEED_FUNCTION = "fetchIssueFeed";
    public static final String FETCH_ISSUE_BY_ID_FUNCTION = "fetchIssueById";
    public static final String MARK_NOTIFIED_ISSUE_FUNCTION = "markNotifiedIssueStatus";
    public static final String MARK_FACING_ISSUE_FUNCTION = "markFacingIssueStatus";

    public static final String FETCH_MY_ISSUE_FEED_FUNCTION = "fetchMyIssueFeed";
    public static final String CHECK_ISSUE_LEADER_APPROVAL_FUNCTION = "checkIssueLeaderApproval";
    public static final String MARK_WORKING_ISSUE_FUNCTION = "markWorkingIssueStatus";
    public static final String MARK_RESOLVED_ISSUE_FUNCTION = "markResolvedIssueStatus";
    public static final String MARK_CLOSED_ISSUE_FUNCTION = "markClosedIssueStatus";
    public static final String MARK_RES_APPROVED_ISSUE_FUNCTION = "markResolutionApprovedIssueStatus";
    public static final String MARK_RES_REJECTED_ISSUE_FUNCTION = "markResolutionRejectedIssueStatus";
    public static final String FETCH_MY_ISSUE_REVIEW_STATUS_FUNCTION = "fetchMyIssueReviewStatus";
    public static final String FETCH_ISSUES_FOR_PROFILE_FUNCTION = "fetchIssueFeedForProfile";
    public static final String FETCH_MY_STATUS_FOR_ISSUE_FUNCTION = "fetchMyStatusForIssue";
    public static final String FETCH_ISSUE_FOR_UPDATE_FUNCTION = "fetchIssueForUpdate";
    public static final String PING_CURRENT_LOCATION_DAILY_FUNCTION = "pingCurrentLocationDaily";
    /**
     * Despite the SYNC in their names, these two send "batchFetchIssueList" and
     * "batchFetchBuzzList".
     */
    public static final String BATCH_SYNC_LOCAL_ISSUE_FEED_FUNCTION = "batchFetchIssueList";
    public static final String BATCH_SYNC_LOCAL_BUZZ_FEED_FUNCTION = "batchFetchBuzzList";
    public static final String BATCH_FETCH_ISSUE_FACER_COUNT_FUNCTION = "batchFetchIssueFacerCount";
    public static final String BATCH_FETCH_BUZZ_LIKES_COUNT_FUNCTION = "batchFetchBuzzLikesCount";
    public static final String SETUP_PROFILE_FUNCTION = "setupProfile";
    public static final String FETCH_WORKERS_LIST_FUNCTION = "fetchWorkerList";
    public static final String FETCH_NEARBY_WORKER_LIST_FUNCTION = "fetchNearbyWorkerList";
    public static final String FETCH_PROFILE_DETAIL_FUNCTION = "fetchProfileDetail";
    public static final String FETCH_POLITICIAN_LIST_FUNCTION = "fetchPoliticianList";
    public static final String FETCH_SOCIAL_ORG_LIST_FUNCTION = "fetchSocialOrgList";
    public static final String FETCH_PARTY_LIST_FUNCTION = "fetchPartyList";
    /**
     * "myStatusForThisIssue" is a different name from FETCH_MY_STATUS_FOR_ISSUE_FUNCTION's
     * "fetchMyStatusForIssue", so the two constants call separate functions.
     */
    public static final String MY_STATUS_FOR_ISSUE_FUNCTION = "myStatusForThisIssue";
    public static final String SETUP_STAGE_ONE_FUNCTION = "setupStageOne";
    public static final String SETUP_STAGE_TWO_FUNCTION = "setupStageTwo";
    public static final String SETUP_STAGE_THREE_FUNCTION = "setupStageThree";
    public static final String SUBMIT_ISSUE_FUNCTION = "submitIssue";
    public static final String UPDATE_ISSUE_FUNCTION = "updateIssue";
    public static final String UPDATE_ISSUE_POST_FUNCTION = "updateIssuePost";
    public static final String SYNC_ALL_ISSUE_FUNCTION = "fetchAllIssuesForSync";
    public static final String SYNC_SINGLE_ISSUE_FUNCTION = "fetchSingleIssueForSync";
    public static final String UPDATE_WORK_AREA_FUNCTION = "updateWorkArea";
    public static final String SETUP_LAST_KNOWN_STATE_FUNCTION = "setupLastKnownState";
    public static final String SETUP_EMAIL_FUNCTION = "setupEmailAddress";
    public static final String REQUEST_SECONDARY_MOBILE_OTP_FUNCTION = "requestSecondaryMobileOTP";
    public static final String VERIFY_SECONDARY_MOBILE_OTP_FUNCTION = "verifySecondaryMobileOTP";
    public static final String FETCH_THUMBNAIL_FUNCTION = "fetchThumbnail";
    /**
     * Lacks the _FUNCTION suffix but holds a function name in the same camelCase style as the
     * rest.
     */
    public static final String SEARCH_BY_DISPLAY_NAME = "searchByDisplayName";
    public static final String CHECK_DISPLAY_NAME_AVAILABLE_FUNCTION = "checkDisplayNameAvailable";
    /**
     * From here the strings are camelCase parameter keys rather than function names; each must
     * match the key the receiving side reads.
     */
    public static final String SEARCH_TEXT = "searchText";
    public static final String SKIP_ROWS = "skipRows";
    public static final String WITHIN_MILES = "withinMiles";
    public static final String FETCH_LIMIT = "fetchLimit";
    public static final String FETCH_NEW = "fetchNew";
    /**
     * The work-area keys are snake_case, unlike the camelCase keys just above, so lookups must use
     * this exact spelling.
     */
    public static final String WORK_AREA_POINT_LIST = "work_area_map";
    public static final String WORK_AREA_WARD_NAME = "work_area_ward_name";
    public static final String WORK_AREA_WARD_ID = "work_area_ward_id";
    public static final String WORK_AREA_WARD_BOUNDARY_LIST = "work_area_ward_boundary_list";
    public static final String WORK_AREA_WARD_CENTER = "work_area_ward_center";
    public static final String WORK_AREA_WARD_NUMBER = "work_area_ward_number";

    public static final String WORK_AREA_IS_WARD_ASSIGNED = "work_area_is_ward_assigned";
    public static final String CHECKPOINT_TS = "checkPoint";
    /**
     * These labels are fixed English text, so they stay the same whatever the device locale.
     */
    public static final String UPLOAD_PROFILE_PIC_DIALOG_LABEL = "Profile Picture";
    public static final String UPLOAD_ELECTION_SYMBOL_LABEL = "Election Symbol";
    /**
     * If passed to FileProvider.getUriForFile as the authority, it must equal the authority
     * declared for the provider in the manifest, or the call throws IllegalArgumentException.
     */
    public static final String FILE_PROVIDER_PATH = "com.elletia.fileprovider";
    public static final String FILE_PREFIX = "file://";
    public static final String DO_SYNC_NOW = "com.elletia.doSync";
    /**
     * None of the four prefixes starts with another ("cTab" does not start with "tab"), so a
     * startsWith test picks out exactly one kind.
     */
    public static final String PREFIX_TAB = "tab";
    public static final String PREFIX_CUSTOM_TAB = "cTab";
    public static final String PREFIX_FRAGMENT = "frag";
    public static final String PREFIX_ACTIVITY = "act";

    // Engagement constants
    public static final int PERMISSION_LOCATION_FINE_REQUEST_CODE = 1;
    /**
     * Permission codes 1 to 7 reuse the numbers of the activity request codes above, but their
     * results arrive in onRequestPermissionsResult rather than onActivityResult, so the two sets
     * don't mix.
     */
    public static final int PERMISSION_PHONE_STATE_REQUEST_CODE = 2;
    public static final int PERMISSION_EXT_STORAGE_CAMERA_REQUEST_CODE = 3;
    public static final int PERMISSION_EXT_STORAGE_GALLERY_REQUEST_CODE = 4;
    public static final int PERMISSION_CONTACT_REQUEST_CODE = 5;
    public static final int PERMISSION_SHARE_REQUEST_CODE = 6;
    public static final int PERMISSION_MULTIPLE_REQUEST_CODE = 7;
    /**
     * String.length counts UTF-16 units, so each emoji below written as two escapes uses 2 of
     * these 40.
     */
    public static final int TICKER_MAX_LEN = 40;
    /**
     * 1000 × 60 = 60,000 ms; the product is computed in int and widened to long.
     */
    public static final long LOC_MIN_UPDATE_INTERVAL = 1000 * 60; // 1 minute
    public static final long LOC_MIN_DIST_CHANGE = 50; // 50 meters

    // work area map fetching values
    public static final String REF_GEO_POINT = "referenceGeoPoint";

    /**
     * The sync radius is 1 mile; the over-fetch limit of 10 is twice the normal limit of 5, and
     * the nearby-worker limit is 100.
     */
    public static final int DEFAULT_SYNC_WITHIN_MILES = 1; // in miles
    public static final int DEFAULT_SYNC_FETCH_LIMIT = 5;
    public static final int DEFAULT_SYNC_OVER_FETCH_LIMIT = 10;
    public static final int DEFAULT_NEARBY_WORKER_FETCH_LIMIT = 100;
    public static final int DEFAULT_POS_COUNT = 1;

    // FACEBOOK SHARE CONSTANTS
    public static final String FACEBOOK_SHARE_STATE_UNKNOWN = "unknown";
    /**
     * Four distinct lowercase values, counting FACEBOOK_SHARE_STATE_UNKNOWN; a stored string other
     * than these matches none.
     */
    public static final String FACEBOOK_SHARE_STATE_YES = "yes";
    public static final String FACEBOOK_SHARE_STATE_NO = "no";
    public static final String FACEBOOK_SHARE_STATE_USER_DENIED = "denied";

    // ISSUE RELATED CONSTANTS
    public static final int ISSUE_DELEGATE_STATUS_WRK_REQ = 0;
    /**
     * Delegate statuses run 0 to 4 in declaration order: WRK_REQ 0, WRK_ASG 1, RES_PRO 2, RES_ACC
     * 3, RES_REJ 4.
     */
    public static final int ISSUE_DELEGATE_STATUS_WRK_ASG = 1;
    public static final int ISSUE_DELEGATE_STATUS_RES_PRO = 2;
    public static final int ISSUE_DELEGATE_STATUS_RES_ACC = 3;
    public static final int ISSUE_DELEGATE_STATUS_RES_REJ = 4;

    public static final String ARGS_DATA = "com.elletia.arg.data";
    public static final String EDIT_DATA = "com.elletia.issue.edit.data";
    /**
     * The new-issue codes go 4, 3, 2 downward, and NEW_ISSUE_VIA_PHOTO's 2 is also the value of
     * SIGN_UP_RESULT_GO_BACK and CAMERA_IMAGE_REQUEST_CODE, so a numeric check alone can't tell
     * these apart.
     */
    public static final int NEW_ISSUE_VERIFY_PHONE = 4;
    public static final int NEW_ISSUE_VIA_GALLERY = 3;
    public static final int NEW_ISSUE_VIA_PHOTO = 2;
    public static final int SIGN_UP_RESULT_GO_BACK = 2;
    public static final String IS_ISSUE_PHOTO_DRIVEN = "com.elletia.isIssuePhotoDriven";

    public static final String EXTRA_MESSAGE = "com.elletia.extraMessage";
    public static final String EXTRA_LISTENER = "com.elletia.extra.listener";


    // constants for parse columns
    public static final String PARSE_CONFIG_PARAM_IS_ELECTION_2017_LIVE = "isElection2017Live";
    /**
     * Lookups use these string values, not the constant names, and the values don't always reword
     * the name.
     */
    public static final String PARSE_CONFIG_PARAM_IS_ELECTION_2017_RESULT_DECLARED = "isPuneEY17ResultDeclared";
    public static final String PARSE_CONFIG_PARAM_SUPPORTER_COUNT_POWERMAP_THRESHOLD = "supporterCountPowerMapThreshold";
    public static final String PARSE_CONFIG_PARAM_SEARCH_ELECTORAL_VOTER_INFO_URL = "searchElectoralVoterInfoUrl";

    // new app version checking parse constants
    public static final String PARSE_CONFIG_PARAM_MANDATORY_APP_UPDATE = "mandatoryUpdate";
    public static final String PARSE_CONFIG_PARAM_MANDATORY_APP_UPDATE_VERSION = "mandatoryUpdateVersion";
    /**
     * Column names are matched exactly, so the case in "createdAt" and "objectId" matters.
     */
    public static final String PARSE_COLUMN_CREATED_DATE = "createdAt";
    public static final String PARSE_COLUMN_OBJECT_ID = "objectId";
    public static final String PARSE_COLUMN_ASSOCIATED_USER = "associatedUser";
    public static final String PARSE_COLUMN_UNIQUE_DEVICE_ID = "uniqueDeviceId";

    // profile constants
    public static final String EXTRA_PROFILE_WARD_ID = "com.elletia.extra.profile.wardId";
    /**
     * All profile extras share the "com.elletia.extra.profile." prefix and differ only in the last
     * segment.
     */
    public static final String EXTRA_PROFILE_WARD_NAME = "com.elletia.extra.profile.wardName";
    public static final String EXTRA_PROFILE_WARD_NUMBER = "com.elletia.extra.profile.wardNumber";
    public static final String EXTRA_PROFILE_MC_ID = "com.elletia.extra.profile.municipalCorpId";
    public static final String EXTRA_PROFILE_MC_NAME = "com.elletia.extra.profile.municipalCorpName";
    public static final String EXTRA_PROFILE_MC_ACRONYM = "com.elletia.extra.profile.municipalCorpAcronym";
    public static final String EXTRA_PROFILE_IS_WARD_ASSIGNED = "com.elletia.extra.profile.isWardAssigned";
    public static final String EXTRA_PROFILE_WARD_CITY_NAME = "com.elletia.extra.profile.wardCityName";
    public static final String EXTRA_PROFILE_WARD_CITY_ID = "com.elletia.extra.profile.wardCityId";

    // Permission constants
    public static final String PERM_ISSUE_WORK = "permissionIssueWork";
    public static final String PERM_TEAM_CHAT = "permissionTeamChat";
    public static final String PERM_BUZZ_CREATE = "permissionBuzzCreate";

    // list length constants
    public static final int MIN_FULL_NAME_LENGTH = 3;
    /**
     * Allowed lengths: full names 3 to 30 characters, first names at least 2, display names 5 to
     * 15; each minimum stays below its maximum.
     */
    public static final int MAX_FULL_NAME_LENGTH = 30;
    public static final int MIN_FIRST_NAME_LENGTH = 2;
    public static final int MAX_DISPLAY_NAME_LENGTH = 15;
    public static final int MIN_DISPLAY_NAME_LENGTH = 5;
    /**
     * Issue titles need at least 8 characters and post descriptions at least 6.
     */
    public static final int MIN_ISSUE_TITLE_LENGTH = 8;
    public static final int POST_DESC_MIN_LEN = 6;

    // regular expressions
    public static final String REGEX_ALPHABETS_ONLY = "[a-zA-Z\\s']+";
    /**
     * Anchored at both ends: the first digit must be 0, 7, 8 or 9, followed by 9 to 11 more
     * digits, so a valid string has 10 to 12 digits. A 10-digit string starting with 9 matches.
     * One starting with 6, one holding "+", a space or a hyphen, and one with only 9 digits all
     * fail.
     */
    public static final String REGEX_PHONE = "^[0789]\\d{9,11}$";
    /**
     * The local part allows letters, digits, '_' and '-', with dot-separated groups. Domain labels
     * before the last one allow letters, digits and '-'. The final label must have at least two
     * letters.
     */
    public static final String REGEX_EMAIL = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Letters, digits and whitespace only, at least one character long (\n already falls under
     * \s); any comma, hyphen, slash or '#' makes the whole string fail.
     */
    public static final String REGEX_ADDRESS = "^[A-Za-z0-9\\s\\n]+$";
    /**
     * The three alternatives match a leading run of spaces, a trailing run, or any run inside.
     * Only the space character counts, so tabs and newlines are left alone. replaceAll with " "
     * turns "  a   b " into " a b ", because the ends also become a single space.
     */
    public static final String REGEX_REPLACE_MULTI_SPACE = "^ +| +$|( )+";
    /**
     * Starts with a lowercase letter followed by at least one lowercase letter or digit, so the
     * minimum length is 2: "ab" and "a1" match, while "a", "1a" and anything with uppercase or an
     * underscore fail.
     */
    public static final String REGEX_ALPHANUMERIC_LCASE = "^[a-z]+[a-z0-9]+$";

    /**
     * Get current Date & Time in milliseconds since epoch
     */
    public static long getCurrentDateTimeLong() {
        // Reads the wall clock on each call, so the value can jump forward or back when the device
        // clock is changed.
        return System.currentTimeMillis();
    }

    // constants for compound drawables
    public static final int COMPOUND_DRAWABLE_POS_TOP = 0;
    /**
     * Positions are numbered clockwise from the top: TOP 0, RIGHT 1, BOTTOM 2, LEFT 3.
     */
    public static final int COMPOUND_DRAWABLE_POS_RIGHT = 1;
    public static final int COMPOUND_DRAWABLE_POS_BOTTOM = 2;
    public static final int COMPOUND_DRAWABLE_POS_LEFT = 3;


    /**
     * MIN_IN_MS is 60,000, HOUR 3,600,000, DAY 86,400,000 and WEEK 604,800,000. Every step after
     * MIN_IN_MS multiplies a long, so MONTH_IN_MS (2,592,000,000) and YEAR_IN_MS (31,536,000,000)
     * pass int's 2,147,483,647 without overflowing.
     */
    private static final long MIN_IN_MS = 60 * 1000;
    private static final long HOUR_IN_MS = MIN_IN_MS * 60;
    public static final long DAY_IN_MS = HOUR_IN_MS * 24;
    public static final long WEEK_IN_MS = DAY_IN_MS * 7;
    /**
     * A month is fixed at 30 days and a year at 365, so a 31-day month is one DAY_IN_MS longer
     * than MONTH_IN_MS, and leap days are not counted.
     */
    public static final long MONTH_IN_MS = DAY_IN_MS * 30;
    public static final long YEAR_IN_MS = DAY_IN_MS * 365;

    // sync draw related constants
    public static final int DESC_MAX_LEN = 100;
    // installation location string value
    public static final String INSTALLATION_LOCATION = "installation_location";


    // emoji characters
    public static final String EMOJI_JAVA_CODE_LOUDSPEAKER = "\uD83D\uDCE2";
    public static final String EMOJI_JAVA_CODE_DART = "\uD83C\uDFAF";
    public static final String EMOJI_JAVA_CODE_BEGINEER = "\uD83D\uDD30";
    public static final String EMOJI_JAVA_CODE_HOURGLASS = "\u231B";
    public static final String EMOJI_JAVA_CODE_TELEPHONE_RECEIVER = "\uD83D\uDCDE";
    public static final String EMOJI_JAVA_CODE_SCREAM = "\uD83D\uDE31";
    public static final String EMOJI_JAVA_CODE_POINT_RIGHT = "\uD83D\uDC49";

    /**
     * Each of these is also a surrogate pair, so each adds 2 to a string's length().
     */
    public static final String EMOJI_JAVA_CODE_FIRE = "\uD83D\uDD25";
    public static final String EMOJI_JAVA_CODE_BUST_IN_SILHOUETTE = "\uD83D\uDC64";
    public static final String EMOJI_JAVA_CODE_IPHONE = "\uD83D\uDCF1";
    public static final String EMOJI_JAVA_CODE_THUMBSUP = "\uD83D\uDC4D";

}
