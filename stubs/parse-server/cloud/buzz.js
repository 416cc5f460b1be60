// The stand-in backend for the app: the buzz cloud functions (workers' posts, the nearby and
// profile feeds, likes, reports and removal), called by SyncBuzzFeed and the buzz list rows.
// They work on BuzzPost, BuzzLike and BuzzReport, with the authors' AppSetting and Party (the
// schema at the top of common.js).
const C = require('./common');

/** Nearby means within this many miles of the point (Constants.DEFAULT_SYNC_WITHIN_MILES). */
const NEARBY_MILES = 1;
/** The page size when fetchLimit is missing (Constants.DEFAULT_SYNC_FETCH_LIMIT), and the cap. */
const DEFAULT_LIMIT = 5;
const MAX_LIMIT = 100;

/** The post, or the 921 error (PARSE_BUZZ_REMOVED_CODE) when it is missing or removed. */
async function livePost(buzzId) {
    const post = typeof buzzId === 'string' && buzzId
        ? await new Parse.Query('BuzzPost').get(buzzId, C.MK).catch(() => undefined) : undefined;
    if (!post || post.get('isRemoved')) throw C.jsonError(921, 'buzz post removed');
    return post;
}

/** The caller's own, live post, or 921 (gone) / 932 (someone else's). */
async function ownPost(user, buzzId) {
    const post = await livePost(buzzId);
    if (post.get('userId') !== user.id) throw C.jsonError(932, 'not the author of this post');
    return post;
}

/** The ids among buzzIds that the user likes, as a Set. */
async function likedSet(user, buzzIds) {
    const likes = await new Parse.Query('BuzzLike').equalTo('userId', user.id)
        .containedIn('buzzId', buzzIds).limit(buzzIds.length || 1).find(C.MK);
    return new Set(likes.map((l) => l.get('buzzId')));
}

/** The keys that fetchBuzzFeed and batchFetchBuzzList share; location only when shown. */
function postFields(post, liked) {
    const hidden = post.get('locationHidden') === true;
    return {
        updatedAt: post.updatedAt,
        matchKey: post.get('matchKey'),
        message: post.get('message') || '',
        mediaCover: post.get('mediaCover'),
        mediaFiles: post.get('mediaFiles') || [],
        location: hidden ? undefined : post.get('location'),
        locationHidden: hidden,
        locality: post.get('locality'),
        likedByMe: liked,
        likesCount: post.get('likesCount') || 0,
        version: post.get('version') || 0,
    };
}

/**
 * fetchBuzzFeed {fetchType Integer (1 one profile's posts, 2 nearby), profileId String (type 1),
 * referenceGeoPoint GeoPoint (type 2), fetchNew Boolean, checkPoint Date?, fetchLimit Integer}:
 * live posts newest first, created after (fetchNew) or before the checkPoint, at most fetchLimit,
 * without those the caller reported. Gives {buzzList, buzzIdList, profileIdList, partyIdList};
 * each buzz map carries its author's profile and party data, as SyncBuzzFeed.pullNew stores it.
 */
Parse.Cloud.define('fetchBuzzFeed', async (request) => {
    const user = C.requireUser(request);
    const p = request.params;
    const query = new Parse.Query('BuzzPost').notEqualTo('isRemoved', true)
        .include(['appSetting', 'party']).descending('createdAt')
        .limit(Math.min(Math.max(+p.fetchLimit || DEFAULT_LIMIT, 1), MAX_LIMIT));
    if (+p.fetchType === 1) {
        if (!p.profileId) throw C.error(Parse.Error.INVALID_QUERY, 'profileId missing');
        query.equalTo('appSetting', C.pointer('AppSetting', p.profileId));
    } else {
        const ref = C.toGeoPoint(p.referenceGeoPoint);
        if (!ref) throw C.error(Parse.Error.INVALID_QUERY, 'referenceGeoPoint missing');
        query.withinMiles('location', ref, NEARBY_MILES, false);
    }
    if (p.checkPoint instanceof Date) {
        if (p.fetchNew === false) query.lessThan('createdAt', p.checkPoint);
        else query.greaterThan('createdAt', p.checkPoint);
    }
    const reports = await new Parse.Query('BuzzReport').equalTo('userId', user.id)
        .limit(10000).find(C.MK);
    if (reports.length) query.notContainedIn('objectId', reports.map((r) => r.get('buzzId')));
    const posts = await query.find(C.MK);
    const liked = await likedSet(user, posts.map((b) => b.id));
    const profileIds = new Set();
    const partyIds = new Set();
    const buzzList = posts.map((post) => {
        const setting = post.get('appSetting');
        const party = post.get('party');
        const hasSetting = setting && setting.isDataAvailable();
        const hasParty = party && party.isDataAvailable();
        if (hasSetting) profileIds.add(setting.id);
        if (hasParty) partyIds.add(party.id);
        return C.clean(Object.assign({
            objectId: post.id,
            createdAt: post.createdAt,
            publishedByMe: post.get('userId') === user.id,
        }, postFields(post, liked.has(post.id)), hasSetting ? {
            profileId: setting.id,
            profileName: setting.get('profileName'),
            profileDisplayName: setting.get('displayName'),
            profilePicThumb: C.fileUrl(setting.get('profilePicThumb') || setting.get('profilePic')),
            profileCoverPic: C.fileUrl(setting.get('profileCoverPic')),
            profileVersion: setting.get('profileVersion') || 1,
        } : {}, hasParty ? {
            partyId: party.id,
            partyName: party.get('partyName'),
            partyCode: party.get('partyCode'),
            partyThumb: C.fileUrl(party.get('symbolThumb') || party.get('symbol')),
            partyVersion: party.get('version') || 1,
        } : {}));
    });
    return {
        buzzList,
        buzzIdList: posts.map((b) => b.id),
        profileIdList: [...profileIds],
        partyIdList: [...partyIds],
    };
});

/**
 * submitBuzzPost {message, location GeoPoint, locationHidden Boolean, locality?, mediaCover File?,
 * mediaFiles [File]?, createdAt String (the device's "yyyy-MM-dd HH:mm:ss.SSS"), appVersion}: a
 * worker's new post with the worker's party. Its matchKey is "<userId>_<createdAt>", so a resent
 * draft gives the 142-wrapped 941 (the post exists) or 942 (it was removed). Gives {objectId,
 * profileId, partyId?, mediaCover?, mediaFiles, createdAt Date}.
 */
Parse.Cloud.define('submitBuzzPost', async (request) => {
    const user = C.requireUser(request);
    const p = request.params;
    const setting = await C.getAppSetting(user);
    if (!setting || !setting.get('isWorker')) throw C.jsonError(932, 'only workers post buzz');
    const location = C.toGeoPoint(p.location);
    if (!location) throw C.error(Parse.Error.INVALID_QUERY, 'location missing');
    const clientCreatedAt = typeof p.createdAt === 'string' ? p.createdAt : undefined;
    const matchKey = user.id + '_' + (clientCreatedAt || Date.now());
    const same = await new Parse.Query('BuzzPost').equalTo('matchKey', matchKey).first(C.MK);
    if (same) {
        if (same.get('isRemoved')) throw C.wrappedError(942, 'buzz post removed');
        throw C.wrappedError(941, 'buzz post exists');
    }
    const post = new Parse.Object('BuzzPost');
    const party = setting.get('party');
    post.set(C.clean({
        userId: user.id,
        appSetting: setting,
        party: party ? C.pointer('Party', party.id) : undefined,
        message: typeof p.message === 'string' ? p.message : '',
        mediaCover: p.mediaCover instanceof Parse.File ? p.mediaCover : undefined,
        mediaFiles: (p.mediaFiles || []).filter((f) => f instanceof Parse.File),
        location,
        locationHidden: p.locationHidden === true,
        locality: typeof p.locality === 'string' ? p.locality : undefined,
        matchKey,
        version: 0,
        likesCount: 0,
        isRemoved: false,
        appVersion: typeof p.appVersion === 'number' ? p.appVersion : undefined,
        clientCreatedAt,
    }));
    await post.save(null, C.MK);
    return C.clean({
        objectId: post.id,
        profileId: setting.id,
        partyId: party && party.id,
        mediaCover: post.get('mediaCover'),
        mediaFiles: post.get('mediaFiles'),
        createdAt: post.createdAt,
    });
});

/**
 * updateBuzzPost {objectId, message, location, locationHidden, locality?, oldMediaUrlList [String]
 * (the kept files' URLs), mediaFiles [File] (new ones), appVersion}: the author's edit; the kept
 * files come first, then the new ones; the cover stays while the first file does, else it is the
 * new first file. version goes up by one. Gives {version, mediaCover?, mediaFiles, updatedAt}.
 * 921 for a removed post, 932 for someone else's.
 */
Parse.Cloud.define('updateBuzzPost', async (request) => {
    const user = C.requireUser(request);
    const p = request.params;
    const post = await ownPost(user, p.objectId);
    const keptNames = new Set((p.oldMediaUrlList || []).map((u) => String(u).split('/').pop()));
    const oldFiles = post.get('mediaFiles') || [];
    const kept = oldFiles.filter((f) => keptNames.has(encodeURIComponent(f.name())));
    const files = kept.concat((p.mediaFiles || []).filter((f) => f instanceof Parse.File));
    const firstKept = files.length && oldFiles.length && files[0].name() === oldFiles[0].name();
    if (!files.length) post.unset('mediaCover');
    else if (!firstKept || !post.get('mediaCover')) post.set('mediaCover', files[0]);
    post.set('mediaFiles', files);
    if (typeof p.message === 'string') post.set('message', p.message);
    const location = C.toGeoPoint(p.location);
    if (location) post.set('location', location);
    if (typeof p.locationHidden === 'boolean') post.set('locationHidden', p.locationHidden);
    if (typeof p.locality === 'string') post.set('locality', p.locality);
    if (typeof p.appVersion === 'number') post.set('appVersion', p.appVersion);
    post.increment('version');
    await post.save(null, C.MK);
    return C.clean({
        version: post.get('version'),
        mediaCover: post.get('mediaCover'),
        mediaFiles: post.get('mediaFiles'),
        updatedAt: post.updatedAt,
    });
});

/**
 * batchFetchBuzzList {buzzIdList [String]}: a map from each id that exists to its current state
 * (updatedAt, matchKey, message, mediaCover, mediaFiles, location, locationHidden, locality,
 * likedByMe, likesCount, version, isRemoved Boolean). Removed posts are kept in it, with isRemoved
 * true, so that the caller drops them; ids that never existed are left out.
 */
Parse.Cloud.define('batchFetchBuzzList', async (request) => {
    const user = C.requireUser(request);
    const ids = (request.params.buzzIdList || []).filter((id) => typeof id === 'string');
    if (!ids.length) return {};
    const posts = await new Parse.Query('BuzzPost').containedIn('objectId', ids)
        .limit(ids.length).find(C.MK);
    const liked = await likedSet(user, posts.map((b) => b.id));
    const out = {};
    for (const post of posts) {
        out[post.id] = C.clean(Object.assign(postFields(post, liked.has(post.id)),
            { isRemoved: post.get('isRemoved') === true }));
    }
    return out;
});

/**
 * likeUnlikeBuzzPost {buzzId, like Boolean}: adds or removes the caller's like. Gives {likesCount
 * Integer, likedByMe Boolean}; 921 for a removed post.
 */
Parse.Cloud.define('likeUnlikeBuzzPost', async (request) => {
    const user = C.requireUser(request);
    const p = request.params;
    const post = await livePost(p.buzzId);
    const mine = await new Parse.Query('BuzzLike').equalTo('buzzId', post.id)
        .equalTo('userId', user.id).find(C.MK);
    if (p.like === true && !mine.length) {
        await new Parse.Object('BuzzLike').save({ buzzId: post.id, userId: user.id }, C.MK);
    } else if (p.like !== true && mine.length) {
        await Parse.Object.destroyAll(mine, C.MK);
    }
    const likesCount = await new Parse.Query('BuzzLike').equalTo('buzzId', post.id).count(C.MK);
    await post.save({ likesCount }, C.MK);
    return { likesCount, likedByMe: p.like === true };
});

/**
 * reportAbuseBuzzPost {buzzId, reportCode Integer (922 spam, 923 abusive), hide Boolean?}: records
 * the caller's report once per code; a reported post no longer reaches the caller's feed pages.
 * The author hides an own post with 921 (the removed code) and hide true: the post is removed, as
 * by deleteBuzzPost. Gives {}; 921 for a removed post, 932 for hiding someone else's.
 */
Parse.Cloud.define('reportAbuseBuzzPost', async (request) => {
    const user = C.requireUser(request);
    const p = request.params;
    if (p.reportCode === 921) {
        await (await ownPost(user, p.buzzId)).save({ isRemoved: true }, C.MK);
        return {};
    }
    if (p.reportCode !== 922 && p.reportCode !== 923) {
        throw C.error(Parse.Error.INVALID_QUERY, 'reportCode must be 922 or 923');
    }
    const post = await livePost(p.buzzId);
    const query = new Parse.Query('BuzzReport').equalTo('buzzId', post.id)
        .equalTo('userId', user.id).equalTo('reportCode', p.reportCode);
    if (!(await query.first(C.MK))) {
        await new Parse.Object('BuzzReport')
            .save({ buzzId: post.id, userId: user.id, reportCode: p.reportCode }, C.MK);
    }
    return {};
});

/**
 * deleteBuzzPost {buzzId}: the author removes the post (isRemoved; it leaves every feed, and
 * batchFetchBuzzList reports it removed). Gives {}; 921 if already removed, 932 if not the author.
 */
Parse.Cloud.define('deleteBuzzPost', async (request) => {
    const user = C.requireUser(request);
    const post = await ownPost(user, request.params.buzzId);
    await post.save({ isRemoved: true }, C.MK);
    return {};
});
