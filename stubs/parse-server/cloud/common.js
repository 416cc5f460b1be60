// The stand-in backend for the app: the server classes that every area's cloud functions share,
// and the small helpers they all need. Area modules do `const C = require('./common');`.
//
// ---------------------------------------------------------------------------------------------
// SERVER CLASSES (SCHEMA below fixes each column's type; seed.js creates the classes at start)
// ---------------------------------------------------------------------------------------------
// Conventions
// - A "profile" is the user's AppSetting row; its objectId is the profileId that the app keeps
//   (backup_profile_id) and sends (fetchProfileDetail, supportWorker, workerProfileId ...).
// - A user is a userId string (the _User objectId) beside an `appSetting` pointer to that user's
//   profile. Issues and buzz posts are referred to by id strings (issueId, buzzId), as the app's
//   models IssueStatusLog, IssueStatistics and ResolutionProof do; places and parties by pointers.
// - Cloud code reads and writes every class with the master key (C.MK); the app never queries a
//   class itself. Only one GeoPoint column is allowed per class (parse-server's rule).
// - On PostgreSQL, Query.count() without any constraint returns the planner's estimate (0 for a
//   new table): give it a constraint, e.g. exists('objectId').
// - Results: leave a key out rather than setting it to null (JSON null reaches Java as
//   JSONObject.NULL and breaks its casts): C.clean(map). Whole numbers reach Java as Integer.
//
// _User          username, email, password (Parse's own). The app signs up by e-mail.
// _Installation  Parse's own, plus what the app writes: associatedUser Pointer<_User>, uniqueDeviceId,
//                installation_location GeoPoint (the device's last known place), channels
//                ("common_citizen", "politician", "party_worker").
// AppSetting     one per user, made by setupProfile; the user's settings and public profile.
//   user Pointer<_User>; setupDone Boolean; setupStage String ("1" citizen done, "3" worker done);
//   isWorker Boolean; workerType String (COM citizen, POL politician, PWK party worker, SOW);
//   gender String ("male"/"female"); birthYear Number (e.g. 1990); countryCode String (ISO
//   alpha-3, e.g. "IND"); profileName String (full name); displayName String (lower-case handle,
//   unique); profilePic, profilePicThumb, profileCoverPic File; profileVersion Number (1, +1 on
//   each profile change); party Pointer<Party>, partyName String and partySymbol File (copies of
//   the party's), isIndependent Boolean; association Pointer<AppSetting> (a PWK's politician);
//   qualificationCode, currentExtPositionCode (NA/LOC/MLA/MP), currentExtPositionStatusCode
//   (ASP/SIT) String; currentExtPositionElectedDate Date; officeAddress, officeEmail String;
//   officePhone Number; isVerified Boolean;
//   work area: isWardAssigned Boolean, ward Pointer<Ward> (when true), workArea4points
//   Array<GeoPoint> (the 4 drawn corners, when false), workAreaCenter GeoPoint (either case);
//   home: homeLocation Object {latitude, longitude} (not a GeoPoint: one per class), homeWard
//   Pointer<Ward>; supporterCount Number (its WorkerSupport rows);
//   as an election candidate in its ward: wardPanel String ("A".."D"), voteGain Number,
//   isWinner Boolean.
// Party          partyOwner Pointer<_User>; countryCode String ("IND"); partyName, partyCode String;
//   symbol, symbolThumb File; isIndependent, isListed Boolean; version Number.
// City           name, stateName, countryCode String; center GeoPoint.
// MunicipalCorporation  name, acronym String; city Pointer<City>.
// Ward           name String; number String ("1"); municipalCorporation Pointer<MunicipalCorporation>;
//   city Pointer<City>; boundaryList Array (rings, each an Array of GeoPoint; a point is in the ward
//   when it is inside any ring: C.findWardByPoint); center GeoPoint (the wardAreaCenter).
// PassiveCandidate  an election candidate without an account, in one ward: ward Pointer<Ward>;
//   wardPanel String ("A".."D"); profileName String; party Pointer<Party>; profilePicThumb File;
//   facebookUrl String; supporterCount Number (its PassiveCandidateSupport rows); voteGain Number;
//   isWinner Boolean. Its objectId is the profileId of supportPassiveWorker.
// WorkerSupport  supporter Pointer<AppSetting> (who supports), worker Pointer<AppSetting> (the
//   supported worker); one row per pair.
// PassiveCandidateSupport  supporter Pointer<AppSetting>; candidate Pointer<PassiveCandidate>.
// Issue          serialNumber Number (1, 2, ... in order of submission); userId String and
//   appSetting Pointer<AppSetting> (the reporter); title, description String; geoPoint GeoPoint;
//   address, locality String; mediaCover File; mediaFiles Array<File>; matchKey String;
//   status Number (the app's Issue.status numbers: 1 open, 3 updated, 7 closed, 9 rejected,
//   10 removed); version Number (0, +1 on each edit); isPublished, isNewlyPublished,
//   isModeratorApproved, isModeratorReviewed Boolean; reviewClauseCode, moderatorComment String;
//   forwardToGovt Boolean; ownerFullName, ownerEmail String; ownerMobileNumber Number;
//   ownerIsMobileVerified Boolean; appVersion Number; clientCreatedAt String (the device's
//   "yyyy-MM-dd HH:mm:ss.SSS").
// IssueStatistics  (app model) issueId String; facerCount Number. One row per issue.
// IssueStatusLog   (app model) one event: issueId String; userId String and appSetting
//   Pointer<AppSetting> (who); objectorId String; statusCode Number: 0 facing, 1 notified, 2 mark
//   working, 3 mark resolved, 4 resolution approved, 5 rejected by owner, 6 reverted, 7 objected,
//   8 reported by me. A worker's work status on an issue (workStatusCode 1..5) is the statusCode
//   of that worker's latest row with a code from 1 to 5.
// IssueComment   issueId, userId String; appSetting Pointer<AppSetting>; message String;
//   isIssueOwner Boolean.
// IssueFlagReason  name, description String; order Number (list order; the last one needs a
//   typed reason); needsReason Boolean.
// IssueFlag      issueId, userId, flagReasonId, flagReason (the typed text) String.
// IssueWorkerReview  issueId String; userId String (the issue owner who rates); workerId String
//   (the worker's userId); rating Number; review String.
// ResolutionProof  (app model) issue String (issue id); worker String (worker's userId);
//   imageProof Array<File>.
// BuzzPost       userId String, appSetting Pointer<AppSetting> (the author), party Pointer<Party>
//   (the author's at posting); message String; mediaCover File; mediaFiles Array<File>;
//   location GeoPoint; locationHidden Boolean; locality, matchKey String; version Number;
//   likesCount Number; isRemoved Boolean; appVersion Number; clientCreatedAt String.
// BuzzLike       buzzId, userId String.
// BuzzReport     buzzId, userId String; reportCode Number (922 spam, 923 abusive).
//
// ParseConfig (set by seed.js from seed.json): supporterCountPowerMapThreshold, isElection2017Live,
// isPuneEY17ResultDeclared, searchElectoralVoterInfoUrl, mandatoryUpdate, mandatoryUpdateVersion.
//
// ERRORS, as the app reads them (never code 1: HTTP 500, which the SDK retries four times)
// - C.error(code, message): a plain ParseException(code, message), e.g. 209 invalid session.
// - C.jsonError(code, message): Utils.getParseExcFromJSON(e.getMessage()) gives `code` (e.g. 911,
//   924, 935, 936, 938). The message is '{"code":936,"message":"..."}', the outer code 141.
// - C.wrappedError(code, message): getParseExcFromJSON gives 142, and getCustomParseExcFromJSON of
//   that message gives `code` (939, 940, 941, 942). The message is
//   '{"code":142,"message":"{\"code\":939,\"message\":\"...\"}"}'.
// Use them as `throw C.jsonError(936, 'display name taken')`.

const MK = { useMasterKey: true };

const SCHEMA = {
    AppSetting: {
        user: 'Pointer<_User>', setupDone: 'Boolean', setupStage: 'String', isWorker: 'Boolean',
        workerType: 'String', gender: 'String', birthYear: 'Number', countryCode: 'String',
        profileName: 'String', displayName: 'String', profilePic: 'File', profilePicThumb: 'File',
        profileCoverPic: 'File', profileVersion: 'Number', party: 'Pointer<Party>',
        partyName: 'String', partySymbol: 'File', isIndependent: 'Boolean',
        association: 'Pointer<AppSetting>', qualificationCode: 'String',
        currentExtPositionCode: 'String', currentExtPositionStatusCode: 'String',
        currentExtPositionElectedDate: 'Date', officeAddress: 'String', officeEmail: 'String',
        officePhone: 'Number', isVerified: 'Boolean', isWardAssigned: 'Boolean',
        ward: 'Pointer<Ward>', workArea4points: 'Array', workAreaCenter: 'GeoPoint',
        homeLocation: 'Object', homeWard: 'Pointer<Ward>', supporterCount: 'Number',
        wardPanel: 'String', voteGain: 'Number', isWinner: 'Boolean',
    },
    Party: {
        partyOwner: 'Pointer<_User>', countryCode: 'String', partyName: 'String',
        partyCode: 'String', symbol: 'File', symbolThumb: 'File', isIndependent: 'Boolean',
        isListed: 'Boolean', version: 'Number',
    },
    City: { name: 'String', stateName: 'String', countryCode: 'String', center: 'GeoPoint' },
    MunicipalCorporation: { name: 'String', acronym: 'String', city: 'Pointer<City>' },
    Ward: {
        name: 'String', number: 'String', municipalCorporation: 'Pointer<MunicipalCorporation>',
        city: 'Pointer<City>', boundaryList: 'Array', center: 'GeoPoint',
    },
    PassiveCandidate: {
        ward: 'Pointer<Ward>', wardPanel: 'String', profileName: 'String', party: 'Pointer<Party>',
        profilePicThumb: 'File', facebookUrl: 'String', supporterCount: 'Number',
        voteGain: 'Number', isWinner: 'Boolean',
    },
    WorkerSupport: { supporter: 'Pointer<AppSetting>', worker: 'Pointer<AppSetting>' },
    PassiveCandidateSupport: {
        supporter: 'Pointer<AppSetting>', candidate: 'Pointer<PassiveCandidate>',
    },
    Issue: {
        serialNumber: 'Number', userId: 'String', appSetting: 'Pointer<AppSetting>',
        title: 'String', description: 'String', geoPoint: 'GeoPoint', address: 'String',
        locality: 'String', mediaCover: 'File', mediaFiles: 'Array', matchKey: 'String',
        status: 'Number', version: 'Number', isPublished: 'Boolean', isNewlyPublished: 'Boolean',
        isModeratorApproved: 'Boolean', isModeratorReviewed: 'Boolean',
        reviewClauseCode: 'String', moderatorComment: 'String', forwardToGovt: 'Boolean',
        ownerFullName: 'String', ownerEmail: 'String', ownerMobileNumber: 'Number',
        ownerIsMobileVerified: 'Boolean', appVersion: 'Number', clientCreatedAt: 'String',
    },
    IssueStatistics: { issueId: 'String', facerCount: 'Number' },
    IssueStatusLog: {
        issueId: 'String', userId: 'String', appSetting: 'Pointer<AppSetting>',
        objectorId: 'String', statusCode: 'Number',
    },
    IssueComment: {
        issueId: 'String', userId: 'String', appSetting: 'Pointer<AppSetting>',
        message: 'String', isIssueOwner: 'Boolean',
    },
    IssueFlagReason: {
        name: 'String', description: 'String', order: 'Number', needsReason: 'Boolean',
    },
    IssueFlag: {
        issueId: 'String', userId: 'String', flagReasonId: 'String', flagReason: 'String',
    },
    IssueWorkerReview: {
        issueId: 'String', userId: 'String', workerId: 'String', rating: 'Number',
        review: 'String',
    },
    ResolutionProof: { issue: 'String', worker: 'String', imageProof: 'Array' },
    BuzzPost: {
        userId: 'String', appSetting: 'Pointer<AppSetting>', party: 'Pointer<Party>',
        message: 'String', mediaCover: 'File', mediaFiles: 'Array', location: 'GeoPoint',
        locationHidden: 'Boolean', locality: 'String', matchKey: 'String', version: 'Number',
        likesCount: 'Number', isRemoved: 'Boolean', appVersion: 'Number',
        clientCreatedAt: 'String',
    },
    BuzzLike: { buzzId: 'String', userId: 'String' },
    BuzzReport: { buzzId: 'String', userId: 'String', reportCode: 'Number' },
};

// ----- errors -----

/** A plain Parse error; code 1 would be retried by the SDK, so it becomes 141. */
function error(code, message) {
    return new Parse.Error(code === 1 ? 141 : code, message || '');
}

/** An error whose message is {"code":code,"message":message}, read by getParseExcFromJSON. */
function jsonError(code, message) {
    return new Parse.Error(141, JSON.stringify({ code, message: message || '' }));
}

/** An error whose message is {"code":142,"message":"{\"code\":code,...}"}: two JSON levels. */
function wrappedError(code, message) {
    return jsonError(142, JSON.stringify({ code, message: message || '' }));
}

/** Turns an internal failure (code 1 or none) into a script failure, 141; others pass. */
function noRetryError(e) {
    if (e instanceof Parse.Error && e.code !== 1) return e;
    const m = e && e.message !== undefined ? e.message : e;
    return new Parse.Error(141, typeof m === 'string' ? m : JSON.stringify(m));
}

// ----- users and profiles -----

/** The caller, or error 209 (the app then logs out and shows the login). */
function requireUser(request) {
    if (!request.user) throw error(209, 'Invalid session token');
    return request.user;
}

/** The user's AppSetting (party included), or undefined before setupProfile made it. */
function getAppSetting(user) {
    return new Parse.Query('AppSetting').equalTo('user', user).include('party').first(MK);
}

/** A pointer to className/objectId, for queries and saves. */
function pointer(className, objectId) {
    return Parse.Object.fromJSON({ __type: 'Pointer', className, objectId });
}

/** The URL of a Parse.File, or undefined. */
function fileUrl(file) {
    return file && typeof file.url === 'function' ? file.url() : undefined;
}

/**
 * The row keys the worker lists share (fetchIssueWorkerList, fetchSupporterListForWorker,
 * fetchNearbyWorkerList, fetchWorkerListByWardWithPassive), from an AppSetting with its party.
 */
function workerRow(setting) {
    const party = setting.get('party');
    const hasParty = party && party.isDataAvailable();
    return clean({
        workerId: setting.get('user') && setting.get('user').id,
        workerProfileId: setting.id,
        workerProfileName: setting.get('profileName'),
        workerDisplayName: setting.get('displayName'),
        workerProfileGender: setting.get('gender'),
        workerProfileThumb: fileUrl(setting.get('profilePicThumb') || setting.get('profilePic')),
        workerPartyName: hasParty ? party.get('partyName') : setting.get('partyName'),
        workerPartyCode: hasParty ? party.get('partyCode') : undefined,
        workerPartyThumb: hasParty ? fileUrl(party.get('symbolThumb')) : undefined,
    });
}

/** A copy of map without the keys whose value is null or undefined. */
function clean(map) {
    const out = {};
    for (const k of Object.keys(map)) if (map[k] !== null && map[k] !== undefined) out[k] = map[k];
    return out;
}

/** The app's local date text "yyyy-MM-dd HH:mm:ss.SSS" (as sent in createdAt) as a Date. */
function parseClientDate(text) {
    const m = /^(\d{4})-(\d\d)-(\d\d) (\d\d):(\d\d):(\d\d)(?:\.(\d{1,3}))?$/.exec(text || '');
    return m ? new Date(+m[1], m[2] - 1, +m[3], +m[4], +m[5], +m[6], +(m[7] || 0)) : undefined;
}

// ----- geo -----

/**
 * A Parse.GeoPoint from a Parse.GeoPoint, a {__type:'GeoPoint', latitude, longitude} param, a
 * {latitude, longitude} object or a [latitude, longitude] pair; undefined for anything else.
 */
function toGeoPoint(v) {
    if (!v) return undefined;
    if (v instanceof Parse.GeoPoint) return v;
    if (Array.isArray(v) && v.length === 2) return new Parse.GeoPoint(+v[0], +v[1]);
    if (typeof v.latitude === 'number' && typeof v.longitude === 'number') {
        return new Parse.GeoPoint(v.latitude, v.longitude);
    }
    return undefined;
}

/** A list of Parse.GeoPoint from a list of anything toGeoPoint takes (bad entries dropped). */
function toGeoPointList(list) {
    return (list || []).map(toGeoPoint).filter(Boolean);
}

/** Rings (a list of point lists, e.g. Ward.boundaryList) as lists of Parse.GeoPoint. */
function toRings(rings) {
    return (rings || []).map(toGeoPointList);
}

/** The mean of the points, or undefined for none. */
function centerOf(points) {
    const list = toGeoPointList(points);
    if (!list.length) return undefined;
    const sum = list.reduce((a, p) => [a[0] + p.latitude, a[1] + p.longitude], [0, 0]);
    return new Parse.GeoPoint(sum[0] / list.length, sum[1] / list.length);
}

/** Whether point lies inside the polygon ring (even-odd rule; latitude/longitude as plane). */
function pointInRing(point, ring) {
    const p = toGeoPoint(point);
    const r = toGeoPointList(ring);
    if (!p || r.length < 3) return false;
    let inside = false;
    for (let i = 0, j = r.length - 1; i < r.length; j = i++) {
        const a = r[i], b = r[j];
        if ((a.latitude > p.latitude) !== (b.latitude > p.latitude) &&
            p.longitude < (b.longitude - a.longitude) * (p.latitude - a.latitude) /
                (b.latitude - a.latitude) + a.longitude) {
            inside = !inside;
        }
    }
    return inside;
}

/** Whether point lies inside any of the rings. */
function pointInRings(point, rings) {
    return (rings || []).some((ring) => pointInRing(point, ring));
}

/** The Ward (municipalCorporation and city included) whose boundary holds point, or undefined. */
async function findWardByPoint(point) {
    const p = toGeoPoint(point);
    if (!p) return undefined;
    const wards = await new Parse.Query('Ward').include(['municipalCorporation', 'city'])
        .limit(10000).find(MK);
    return wards.find((w) => pointInRings(p, w.get('boundaryList')));
}

module.exports = {
    MK, SCHEMA,
    error, jsonError, wrappedError, noRetryError,
    requireUser, getAppSetting, pointer, fileUrl, workerRow, clean, parseClientDate,
    toGeoPoint, toGeoPointList, toRings, centerOf, pointInRing, pointInRings, findWardByPoint,
};
