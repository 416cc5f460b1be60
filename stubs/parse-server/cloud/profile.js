// The stand-in backend for the app: the cloud functions of workers' public profiles (the worker
// list, a profile's detail, support and supporters, editing a profile and its work area).
const C = require('./common');
const S = require('./setup');

const { MK } = C;

/** The AppSetting class's worker rows, with party: the public profiles. */
function workerQuery() {
    return new Parse.Query('AppSetting').equalTo('isWorker', true).equalTo('setupDone', true)
        .include('party');
}

/**
 * Turns supporter's support of target (an AppSetting in WorkerSupport under `worker`, or a
 * PassiveCandidate in PassiveCandidateSupport under `candidate`) on or off, and keeps the
 * target's supporterCount equal to its rows. Supporting twice is error 924. Returns
 * {isSupporting, supportCount, supporterCount}.
 */
async function setSupport(supporter, target, on) {
    const [className, key] = target.className === 'PassiveCandidate'
        ? ['PassiveCandidateSupport', 'candidate'] : ['WorkerSupport', 'worker'];
    const rows = await new Parse.Query(className).equalTo('supporter', supporter).equalTo(key, target)
        .find(MK);
    if (on) {
        if (rows.length) throw C.jsonError(924, 'Already supporting');
        const row = new Parse.Object(className);
        row.set('supporter', supporter);
        row.set(key, target);
        await row.save(null, MK);
    } else if (rows.length) {
        await Parse.Object.destroyAll(rows, MK);
    }
    const count = await new Parse.Query(className).equalTo(key, target).count(MK);
    const update = new Parse.Object(target.className);
    update.id = target.id;
    update.set('supporterCount', count);
    await update.save(null, MK);
    return { isSupporting: on, supportCount: count, supporterCount: count };
}

/** The worker behind {profileId} for a support call; not one's own profile. */
async function supportTarget(request) {
    const supporter = await S.requireSetting(request);
    const worker = await S.profileOf(request.params.profileId);
    if (!worker.get('isWorker')) throw C.error(101, 'No such worker');
    if (worker.id === supporter.id) throw C.error(141, 'One cannot support oneself');
    return [supporter, worker];
}

/** The number of different issueIds among the rows. */
function distinctIssues(rows) {
    return new Set(rows.map((row) => row.get('issueId'))).size;
}

/**
 * {searchText ("" for all), searchByDisplayName (exact handle), fetchLimit, referenceGeoPoint
 * (else the device's last place, home or work area)}: the workers, nearest work area first, as
 * worker rows (common.js workerRow, workerDisplayName included).
 */
Parse.Cloud.define('fetchNearbyWorkerList', async (request) => {
    const user = C.requireUser(request);
    const p = request.params;
    const ref = C.toGeoPoint(p.referenceGeoPoint) ||
        await S.referencePointOf(request, await S.mySetting(user));
    const text = (typeof p.searchText === 'string' ? p.searchText : '').trim().toLowerCase();
    const query = workerQuery().limit(10000);
    if (p.searchByDisplayName) query.equalTo('displayName', text);
    let workers = await query.find(MK);
    if (text && !p.searchByDisplayName) {
        workers = workers.filter((w) => (w.get('profileName') || '').toLowerCase().includes(text) ||
            (w.get('displayName') || '').includes(text));
    }
    const distance = (w) => {
        const center = C.toGeoPoint(w.get('workAreaCenter'));
        return center ? ref.kilometersTo(center) : Infinity;
    };
    workers.sort(ref ? (a, b) => distance(a) - distance(b)
        : (a, b) => (a.get('profileName') || '').localeCompare(b.get('profileName') || ''));
    const limit = Math.min(Math.max(parseInt(p.fetchLimit, 10) || 100, 1), 1000);
    return workers.slice(0, limit).map(C.workerRow);
});

/**
 * {profileId}: the profile screen's keys (counts, names, party, office, position, age) and the
 * work area (S.workAreaInfo: the ward's keys or workAreaPointList).
 */
Parse.Cloud.define('fetchProfileDetail', async (request) => {
    C.requireUser(request);
    const s = await S.profileOf(request.params.profileId);
    const userId = s.get('user') && s.get('user').id;
    const logs = await new Parse.Query('IssueStatusLog').equalTo('userId', userId || '')
        .containedIn('statusCode', [1, 2, 3, 4, 5]).ascending('createdAt').limit(10000).find(MK);
    const latest = new Map();
    logs.forEach((row) => latest.set(row.get('issueId'), row));
    const buzzFeedCount = await new Parse.Query('BuzzPost').equalTo('appSetting', s)
        .notEqualTo('isRemoved', true).count(MK);
    const party = s.get('party');
    const hasParty = !!party && party.isDataAvailable();
    const profile = S.profileResult(s);
    return C.clean({
        profileId: s.id,
        profileVersion: profile.profileVersion,
        resolvedIssuesCount: distinctIssues([...latest.values()]
            .filter((r) => r.get('statusCode') === 4)),
        markedResolvedIssuesCount: distinctIssues(logs.filter((r) => r.get('statusCode') === 3)),
        buzzFeedCount,
        supporterCount: s.get('supporterCount') || 0,
        profileName: s.get('profileName'),
        displayName: s.get('displayName'),
        workerType: s.get('workerType'),
        gender: s.get('gender'),
        age: typeof s.get('birthYear') === 'number'
            ? new Date().getFullYear() - s.get('birthYear') : undefined,
        qualificationCode: s.get('qualificationCode'),
        isVerified: !!s.get('isVerified'),
        profilePicUrl: profile.profilePicUrl,
        profilePicThumbUrl: profile.profileThumbUrl,
        profileCoverPicUrl: profile.profileCoverUrl,
        partyId: profile.partyId,
        partyName: profile.partyName,
        partyCode: profile.partyCode,
        symbolThumb: hasParty ? C.fileUrl(party.get('symbolThumb')) : profile.partyThumbUrl,
        officeAddress: s.get('officeAddress'),
        officeEmail: s.get('officeEmail'),
        officePhone: s.get('officePhone'),
        currentExtPositionCode: s.get('currentExtPositionCode'),
        currentExtPositionStatusCode: s.get('currentExtPositionStatusCode'),
        currentExtPositionElectedDate: s.get('currentExtPositionElectedDate'),
        ...S.workAreaInfo(s),
    });
});

/** {profileId}: {isSupporting}, whether the caller supports that worker. */
Parse.Cloud.define('fetchMySupportForWorker', async (request) => {
    const supporter = await S.requireSetting(request);
    const worker = await S.profileOf(request.params.profileId);
    const row = await new Parse.Query('WorkerSupport').equalTo('supporter', supporter)
        .equalTo('worker', worker).first(MK);
    return { isSupporting: !!row };
});

/** {profileId}: the caller supports the worker; 924 when already. {isSupporting, supportCount}. */
Parse.Cloud.define('supportWorker', async (request) => {
    const [supporter, worker] = await supportTarget(request);
    return setSupport(supporter, worker, true);
});

/** {profileId}: the caller's support of the worker ends. {isSupporting: false, supportCount}. */
Parse.Cloud.define('unSupportWorker', async (request) => {
    const [supporter, worker] = await supportTarget(request);
    return setSupport(supporter, worker, false);
});

/**
 * {profileId}: {supporterWorkerList: the workers who support that profile, supportingWorkerList:
 * the workers it supports}, newest first, as worker rows. Citizens' support counts in
 * supporterCount only: they have no public profile to list.
 */
Parse.Cloud.define('fetchSupporterListForWorker', async (request) => {
    C.requireUser(request);
    const s = await S.profileOf(request.params.profileId);
    const [supporters, supporting] = await Promise.all([
        new Parse.Query('WorkerSupport').equalTo('worker', s).include('supporter.party'),
        new Parse.Query('WorkerSupport').equalTo('supporter', s).include('worker.party'),
    ].map((q) => q.descending('createdAt').limit(1000).find(MK)));
    const rows = (list, key) => list.map((row) => row.get(key))
        .filter((w) => w && w.isDataAvailable() && w.get('isWorker')).map(C.workerRow);
    return {
        supporterWorkerList: rows(supporters, 'supporter'),
        supportingWorkerList: rows(supporting, 'worker'),
    };
});

/**
 * The caller's public profile from EditProfileActivity: {profileName, displayName, gender,
 * birthYear, officeAddress, officeEmail, officePhone (absent: none), qualificationCode,
 * currentExtPositionCode, currentExtPositionStatusCode, currentExtPositionElectedDate (absent:
 * none), partyId, profilePic (a new picture only)}. An empty text clears its field. The
 * profileVersion goes up. Returns profileResult; 935/936 for the display name.
 */
Parse.Cloud.define('updateWorkerProfile', async (request) => {
    const s = await S.requireSetting(request);
    if (!s.get('isWorker')) throw C.error(141, 'Only workers have a public profile');
    const p = request.params;
    if (p.displayName !== undefined) {
        await S.checkDisplayName(p.displayName, s.id);
        s.set('displayName', p.displayName);
    }
    const name = String(p.profileName || '').replace(/\s+/g, ' ').trim();
    if (name) s.set('profileName', name);
    if (p.gender === 'male' || p.gender === 'female') s.set('gender', p.gender);
    if (typeof p.birthYear === 'number') s.set('birthYear', p.birthYear);
    for (const key of ['officeAddress', 'officeEmail', 'qualificationCode', 'currentExtPositionCode',
        'currentExtPositionStatusCode']) {
        if (typeof p[key] === 'string' && p[key].trim()) s.set(key, p[key].trim());
        else if (p[key] !== undefined) s.unset(key);
    }
    if (typeof p.officePhone === 'number') s.set('officePhone', p.officePhone);
    else s.unset('officePhone');
    if (p.currentExtPositionElectedDate instanceof Date) {
        s.set('currentExtPositionElectedDate', new Date(p.currentExtPositionElectedDate.getTime()));
    } else {
        s.unset('currentExtPositionElectedDate');
    }
    if (p.partyId && (!s.get('party') || s.get('party').id !== p.partyId)) {
        S.setParty(s, await S.partyOf(p.partyId));
    }
    if (p.profilePic instanceof Parse.File) {
        s.set('profilePic', p.profilePic);
        s.set('profilePicThumb', p.profilePic);
    }
    s.set('profileVersion', (s.get('profileVersion') || 0) + 1);
    await s.save(null, MK);
    return S.profileResult(await S.profileOf(s.id));
});

/**
 * The caller's work area: {isWardAssigned: true, wardId} or {isWardAssigned: false,
 * workAreaPointList, workAreaCenter}. The profileVersion goes up. Returns the new work area
 * (S.workAreaInfo).
 */
Parse.Cloud.define('updateWorkArea', async (request) => {
    const s = await S.requireSetting(request);
    if (!s.get('isWorker')) throw C.error(141, 'Only workers have a work area');
    await S.setWorkArea(s, request.params);
    s.set('profileVersion', (s.get('profileVersion') || 0) + 1);
    await s.save(null, MK);
    return S.workAreaInfo(await S.profileOf(s.id));
});

/** As fetchMunicipalWardList: the wards of {municipalCorporationId}, boundaries included. */
Parse.Cloud.define('fetchMunicipalWardListForWorker', S.wardListOf);

/** The profileIds the caller supports: workers' and passive candidates' (a list of Strings). */
Parse.Cloud.define('fetchWorkerListSupportedByMeWithPassive', async (request) => {
    const me = await S.mySetting(C.requireUser(request));
    if (!me) return [];
    const [workers, candidates] = await Promise.all([
        new Parse.Query('WorkerSupport').equalTo('supporter', me).limit(10000).find(MK),
        new Parse.Query('PassiveCandidateSupport').equalTo('supporter', me).limit(10000).find(MK),
    ]);
    return [...workers.map((row) => row.get('worker').id),
        ...candidates.map((row) => row.get('candidate').id)];
});

module.exports = { setSupport };
