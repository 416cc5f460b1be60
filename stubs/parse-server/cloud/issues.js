// The stand-in backend for the app: the issue feed and sync functions (SyncIssueFeed and its
// callers): submitIssue, updateIssuePost, fetchIssueFeed, fetchIssueFeedForProfile,
// fetchMyIssueFeed, batchFetchIssueList, batchFetchIssueFacerCount. It also exports the issue
// helpers that issue_detail.js shares.
//
// Moderation: there is no moderator here, so a submitted issue is published and approved at once
// (isPublished, isNewlyPublished, isModeratorApproved, isModeratorReviewed all true); an edit stays
// approved and clears isNewlyPublished. A moderator's verdict can be set on the Issue row with the
// master key (isModeratorApproved false, moderatorComment, reviewClauseCode; isPublished false for
// a first publication refused).
// The reporter faces the issue from the start: submitIssue logs codes 8 (reported by me) and 0
// (facing) for the reporter and starts IssueStatistics.facerCount at 1.
const C = require('./common');

const { MK } = C;

/** Issue.status numbers that the server sets (the app's IssueFeed numbers). */
const STATUS_OPEN = 1;
const STATUS_UPDATED = 3;
const STATUS_CLOSED = 7;
const STATUS_REMOVED = 10;

/** The radius of the nearby feed, in miles, unless the caller sends withinMiles. */
const NEARBY_MILES = 3;
const MAX_ROWS = 10000;

// ----- shared helpers -----

/** Whether v is a Parse.File (files in params arrive as Parse.File of parse-server's own copy). */
function isFile(v) {
    return !!v && typeof v.url === 'function' && typeof v.name === 'function';
}

/** The files of a list param, in order (other entries dropped). */
function fileList(list) {
    return (Array.isArray(list) ? list : []).filter(isFile);
}

/** The file name a file URL ends with ("http://.../files/elletia/<name>"). */
function nameOfUrl(url) {
    const m = /([^/?#]+)(?:[?#].*)?$/.exec(String(url || ''));
    return m ? decodeURIComponent(m[1]) : '';
}

/** The files of stored whose URLs are in keptUrls, in the order of keptUrls. */
function keptFiles(stored, keptUrls) {
    const byName = new Map(fileList(stored).map((f) => [f.name(), f]));
    return (Array.isArray(keptUrls) ? keptUrls : []).map(nameOfUrl)
        .filter((n) => byName.has(n)).map((n) => byName.get(n));
}

/** A Date from a Date, an ISO text or a number of ms; undefined otherwise. */
function toDate(v) {
    if (v === null || v === undefined || v === '') return undefined;
    const d = v instanceof Date ? new Date(v.getTime()) : new Date(v);
    return isNaN(d.getTime()) ? undefined : d;
}

/** A whole number from a param, or def. */
function toInt(v, def) {
    const n = Number(v);
    return Number.isFinite(n) ? Math.trunc(n) : def;
}

/** The Issue with that id, or undefined. */
function findIssue(issueId) {
    if (typeof issueId !== 'string' || !issueId) return Promise.resolve(undefined);
    return new Parse.Query('Issue').get(issueId, MK).catch(() => undefined);
}

/** The Issue with that id; error 911 when it is missing or removed. */
async function liveIssue(issueId) {
    const issue = await findIssue(issueId);
    if (!issue || issue.get('status') === STATUS_REMOVED) {
        throw C.jsonError(911, 'This issue has been removed');
    }
    return issue;
}

/** issueId → facerCount (IssueStatistics) for the ids. */
async function facerCounts(ids) {
    const out = {};
    if (!ids.length) return out;
    const rows = await new Parse.Query('IssueStatistics').containedIn('issueId', ids)
        .limit(MAX_ROWS).find(MK);
    for (const r of rows) out[r.get('issueId')] = r.get('facerCount') || 0;
    return out;
}

/** The map of one issue that the feeds and submitIssue return (SyncIssueFeed reads it). */
function issueMap(issue, userId, facerCount) {
    return C.clean({
        objectId: issue.id,
        serialNumber: issue.get('serialNumber'),
        title: issue.get('title'),
        description: issue.get('description'),
        geoPoint: issue.get('geoPoint'),
        mediaCover: issue.get('mediaCover'),
        mediaFiles: fileList(issue.get('mediaFiles')),
        address: issue.get('address'),
        locality: issue.get('locality'),
        facerCount: facerCount || 0,
        status: issue.get('status'),
        reportedByMe: issue.get('userId') === userId,
        createdAt: issue.createdAt,
        updatedAt: issue.updatedAt,
        matchKey: issue.get('matchKey'),
        version: issue.get('version') || 0,
        isPublished: !!issue.get('isPublished'),
        isModeratorApproved: !!issue.get('isModeratorApproved'),
        isModeratorReviewed: !!issue.get('isModeratorReviewed'),
    });
}

/** {issueList, issueIdList} of the issues, in their order. */
async function feedResult(issues, userId) {
    const counts = await facerCounts(issues.map((i) => i.id));
    return {
        issueList: issues.map((i) => issueMap(i, userId, counts[i.id])),
        issueIdList: issues.map((i) => i.id),
    };
}

/** Saves one IssueStatusLog row: userId (and setting) did statusCode on the issue. */
function addStatusLog(issueId, userId, setting, statusCode, objectorId) {
    const log = new Parse.Object('IssueStatusLog');
    log.set(C.clean({ issueId, userId, appSetting: setting, statusCode, objectorId }));
    return log.save(null, MK);
}

/**
 * The work status rows (codes 1..5) of the issue, newest first, with each worker's AppSetting
 * (party included); userId narrows them to one worker.
 */
function workStatusLogs(issueId, userId) {
    const q = new Parse.Query('IssueStatusLog').equalTo('issueId', issueId)
        .containedIn('statusCode', [1, 2, 3, 4, 5]).include(['appSetting', 'appSetting.party'])
        .descending('createdAt').limit(MAX_ROWS);
    if (userId) q.equalTo('userId', userId);
    return q.find(MK);
}

/** The worker's latest work status row on the issue (its statusCode is the status), or undefined. */
async function workStatus(issueId, userId) {
    return (await workStatusLogs(issueId, userId))[0];
}

// Serial numbers come from one queue, so that two submissions never get the same number.
let serialQueue = Promise.resolve();

/** Saves the new issue with the next serial number. */
function saveWithSerial(issue) {
    const run = serialQueue.then(async () => {
        const last = await new Parse.Query('Issue').exists('serialNumber')
            .descending('serialNumber').first(MK);
        issue.set('serialNumber', (last ? last.get('serialNumber') : 0) + 1);
        return issue.save(null, MK);
    });
    serialQueue = run.catch(() => undefined);
    return run;
}

// ----- upload and edit -----

/**
 * submitIssue {title, description, geoPoint, mediaCover?, mediaFiles?, address?, locality?,
 * createdAt ("yyyy-MM-dd HH:mm:ss.SSS"), appVersion, matchKey?, forwardToGovt?, ownerFullName?,
 * ownerEmail?, ownerMobileNumber?, ownerIsMobileVerified?} → the issue's map (objectId,
 * serialNumber, mediaCover, mediaFiles, address, locality, createdAt, updatedAt, ...).
 * matchKey, unless sent, is "<userId>_<createdAt>": one local row submitted twice gives the
 * wrapped 939, or 940 once that issue is removed.
 */
Parse.Cloud.define('submitIssue', async (request) => {
    const user = C.requireUser(request);
    const p = request.params;
    const title = typeof p.title === 'string' ? p.title.trim() : '';
    const geoPoint = C.toGeoPoint(p.geoPoint);
    if (!title) throw C.error(141, 'title is required');
    if (!geoPoint) throw C.error(141, 'geoPoint is required');
    const clientCreatedAt = typeof p.createdAt === 'string' ? p.createdAt : undefined;
    const matchKey = typeof p.matchKey === 'string' && p.matchKey
        ? p.matchKey : `${user.id}_${clientCreatedAt || new Date().toISOString()}`;

    const same = await new Parse.Query('Issue').equalTo('userId', user.id)
        .equalTo('matchKey', matchKey).first(MK);
    if (same) {
        if (same.get('status') === STATUS_REMOVED) {
            throw C.wrappedError(940, 'This issue has been removed');
        }
        throw C.wrappedError(939, 'This issue has already been submitted');
    }

    const setting = await C.getAppSetting(user);
    const mediaFiles = fileList(p.mediaFiles);
    const mediaCover = isFile(p.mediaCover) ? p.mediaCover : mediaFiles[0];
    const forward = p.forwardToGovt === true;
    const issue = new Parse.Object('Issue');
    issue.set(C.clean({
        userId: user.id,
        appSetting: setting ? C.pointer('AppSetting', setting.id) : undefined,
        title,
        description: typeof p.description === 'string' ? p.description : '',
        geoPoint,
        address: p.address,
        locality: p.locality,
        mediaCover,
        mediaFiles,
        matchKey,
        status: STATUS_OPEN,
        version: 0,
        isPublished: true,
        isNewlyPublished: true,
        isModeratorApproved: true,
        isModeratorReviewed: true,
        forwardToGovt: forward,
        ownerFullName: forward ? p.ownerFullName : undefined,
        ownerEmail: forward ? p.ownerEmail : undefined,
        ownerMobileNumber: forward && p.ownerMobileNumber !== undefined
            ? Number(p.ownerMobileNumber) : undefined,
        ownerIsMobileVerified: forward ? p.ownerIsMobileVerified === true : undefined,
        appVersion: p.appVersion !== undefined ? Number(p.appVersion) : undefined,
        clientCreatedAt,
    }));
    await saveWithSerial(issue);

    const stats = new Parse.Object('IssueStatistics');
    stats.set({ issueId: issue.id, facerCount: 1 });
    const settingPtr = setting ? C.pointer('AppSetting', setting.id) : undefined;
    await Promise.all([stats.save(null, MK),
        addStatusLog(issue.id, user.id, settingPtr, 8),
        addStatusLog(issue.id, user.id, settingPtr, 0)]);
    return issueMap(issue, user.id, 1);
});

/**
 * updateIssuePost {objectId, title, description, geoPoint, mediaFiles (new files),
 * oldMediaUrlList (URLs kept), address?, locality?, appVersion} → {address, locality, mediaCover,
 * mediaFiles, updatedAt, version}. Only the reporter; 911 for a removed issue.
 */
Parse.Cloud.define('updateIssuePost', async (request) => {
    const user = C.requireUser(request);
    const p = request.params;
    const issue = await liveIssue(p.objectId);
    if (issue.get('userId') !== user.id) throw C.error(119, 'Only the reporter can edit an issue');

    const oldFiles = fileList(issue.get('mediaFiles'));
    const mediaFiles = keptFiles(oldFiles, p.oldMediaUrlList).concat(fileList(p.mediaFiles));
    // The cover stays while the first picture does; otherwise it is the new first picture.
    const keepCover = oldFiles.length && mediaFiles.length && oldFiles[0].name() === mediaFiles[0].name();
    const mediaCover = keepCover ? issue.get('mediaCover') : mediaFiles[0];
    if (mediaCover) issue.set('mediaCover', mediaCover);
    else issue.unset('mediaCover');
    issue.set('mediaFiles', mediaFiles);
    if (typeof p.title === 'string' && p.title.trim()) issue.set('title', p.title.trim());
    if (typeof p.description === 'string') issue.set('description', p.description);
    const geoPoint = C.toGeoPoint(p.geoPoint);
    if (geoPoint) issue.set('geoPoint', geoPoint);
    if (typeof p.address === 'string') issue.set('address', p.address);
    if (typeof p.locality === 'string') issue.set('locality', p.locality);
    if (p.appVersion !== undefined) issue.set('appVersion', Number(p.appVersion));
    issue.set('version', (issue.get('version') || 0) + 1);
    if (issue.get('status') !== STATUS_CLOSED) issue.set('status', STATUS_UPDATED);
    issue.set('isNewlyPublished', false);
    await issue.save(null, MK);
    return C.clean({
        address: issue.get('address'),
        locality: issue.get('locality'),
        mediaCover: issue.get('mediaCover'),
        mediaFiles,
        updatedAt: issue.updatedAt,
        version: issue.get('version'),
    });
});

// ----- feeds -----

/**
 * fetchIssueFeed {fetchType (2 nearby, 3 serial search), fetchLimit, fetchNew, checkPoint?,
 * referenceGeoPoint?, withinMiles?, searchText? (the serial), issueId? (one issue, e.g. for a
 * push)} → {issueList, issueIdList}. Nearby: published issues within withinMiles (3) of the point
 * (any place without one), newest first, created after (fetchNew) or before the checkPoint, at
 * most fetchLimit.
 */
Parse.Cloud.define('fetchIssueFeed', async (request) => {
    const user = C.requireUser(request);
    const p = request.params;
    const q = new Parse.Query('Issue').notEqualTo('status', STATUS_REMOVED);
    const single = typeof p.issueId === 'string' && p.issueId;
    if (single || toInt(p.fetchType) === 3) {
        if (single) q.equalTo('objectId', p.issueId);
        else q.equalTo('serialNumber', toInt(p.searchText, -1));
        const found = (await q.limit(1).find(MK))
            .filter((i) => i.get('isPublished') || i.get('userId') === user.id);
        return feedResult(found, user.id);
    }
    q.equalTo('isPublished', true);
    const ref = C.toGeoPoint(p.referenceGeoPoint);
    if (ref) {
        const miles = Number(p.withinMiles) > 0 ? Number(p.withinMiles) : NEARBY_MILES;
        q.withinMiles('geoPoint', ref, miles, false);
    }
    const checkPoint = toDate(p.checkPoint);
    if (checkPoint) {
        if (p.fetchNew === false) q.lessThan('createdAt', checkPoint);
        else q.greaterThan('createdAt', checkPoint);
    }
    const limit = Math.min(Math.max(toInt(p.fetchLimit, 10), 1), 1000);
    return feedResult(await q.descending('createdAt').limit(limit).find(MK), user.id);
});

/**
 * fetchIssueFeedForProfile {profileId, fetchType 1, fetchLimit, fetchNew, checkPoint?} →
 * {issueList, issueIdList, issueWorkerStatusMap (issueId → the worker's status 1..5)}: every
 * issue the worker has a work status on, in one reply (the section headers and their counts need
 * whole groups, so the paging params are not applied), ordered by that status from 5 down to 1,
 * then by the status's date, newest first.
 */
Parse.Cloud.define('fetchIssueFeedForProfile', async (request) => {
    const user = C.requireUser(request);
    const setting = typeof request.params.profileId === 'string' && request.params.profileId
        ? await new Parse.Query('AppSetting').get(request.params.profileId, MK).catch(() => undefined)
        : undefined;
    const workerId = setting && setting.get('user') && setting.get('user').id;
    if (!workerId) return { issueList: [], issueIdList: [], issueWorkerStatusMap: {} };

    const logs = await new Parse.Query('IssueStatusLog').equalTo('userId', workerId)
        .containedIn('statusCode', [1, 2, 3, 4, 5]).descending('createdAt').limit(MAX_ROWS).find(MK);
    const latest = new Map();
    for (const log of logs) if (!latest.has(log.get('issueId'))) latest.set(log.get('issueId'), log);
    const issues = await new Parse.Query('Issue').containedIn('objectId', [...latest.keys()])
        .notEqualTo('status', STATUS_REMOVED).limit(MAX_ROWS).find(MK);
    const code = (i) => latest.get(i.id).get('statusCode');
    issues.sort((a, b) => code(b) - code(a) ||
        latest.get(b.id).createdAt - latest.get(a.id).createdAt);
    const result = await feedResult(issues, user.id);
    result.issueWorkerStatusMap = {};
    for (const i of issues) result.issueWorkerStatusMap[i.id] = code(i);
    return result;
});

/** fetchMyIssueFeed {} → {issueList, issueIdList}: the caller's issues, newest first. */
Parse.Cloud.define('fetchMyIssueFeed', async (request) => {
    const user = C.requireUser(request);
    const issues = await new Parse.Query('Issue').equalTo('userId', user.id)
        .notEqualTo('status', STATUS_REMOVED).descending('createdAt').limit(1000).find(MK);
    return feedResult(issues, user.id);
});

// ----- batch sync -----

/** The live (not removed) issues among the ids of the issueIdList param. */
function liveIssuesOf(ids) {
    const list = (Array.isArray(ids) ? ids : []).filter((id) => typeof id === 'string');
    if (!list.length) return Promise.resolve([]);
    return new Parse.Query('Issue').containedIn('objectId', list)
        .notEqualTo('status', STATUS_REMOVED).limit(MAX_ROWS).find(MK);
}

/**
 * batchFetchIssueList {issueIdList} → {issueId: {geoPoint, mediaCover, mediaFiles, address,
 * locality, updatedAt, description, status, matchKey, facerCount, version, isPublished,
 * isModeratorApproved, isModeratorReviewed}}; a removed or unknown id is left out.
 */
Parse.Cloud.define('batchFetchIssueList', async (request) => {
    const user = C.requireUser(request);
    const issues = await liveIssuesOf(request.params.issueIdList);
    const counts = await facerCounts(issues.map((i) => i.id));
    const out = {};
    for (const i of issues) {
        const m = issueMap(i, user.id, counts[i.id]);
        delete m.objectId; delete m.serialNumber; delete m.title; delete m.reportedByMe;
        delete m.createdAt;
        out[i.id] = m;
    }
    return out;
});

/** batchFetchIssueFacerCount {issueIdList} → {issueId: {exists: Boolean, facerCount}}. */
Parse.Cloud.define('batchFetchIssueFacerCount', async (request) => {
    C.requireUser(request);
    const ids = (Array.isArray(request.params.issueIdList) ? request.params.issueIdList : [])
        .filter((id) => typeof id === 'string');
    const live = new Set((await liveIssuesOf(ids)).map((i) => i.id));
    const counts = await facerCounts(ids);
    const out = {};
    for (const id of ids) out[id] = { exists: live.has(id), facerCount: counts[id] || 0 };
    return out;
});

module.exports = {
    STATUS_CLOSED, STATUS_REMOVED,
    isFile, fileList, keptFiles, toDate, findIssue, liveIssue, addStatusLog, workStatusLogs,
    workStatus,
};
