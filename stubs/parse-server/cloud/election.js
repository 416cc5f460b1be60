// The stand-in backend for the app: the cloud functions of the election tab (the ward of a place,
// one's home ward, a ward's candidates, and support for candidates without an account).
const C = require('./common');
const S = require('./setup');
const { setSupport } = require('./profile');

const { MK } = C;

/**
 * {location}: the ward whose boundary holds the point, as S.wardInfo (wardId, wardName,
 * wardNumber, municipalCorp*, wardCity*, wardBoundaryList); an empty map when none does. The
 * ward and the point become the caller's home (restored by setupLastKnownState).
 */
Parse.Cloud.define('fetchHomeWardInfoByLocation', async (request) => {
    const user = C.requireUser(request);
    const point = C.toGeoPoint(request.params.location);
    const ward = await C.findWardByPoint(point);
    if (!ward) return {};
    const setting = await S.mySetting(user);
    if (setting) {
        const update = new Parse.Object('AppSetting');
        update.id = setting.id;
        update.set('homeLocation', { latitude: point.latitude, longitude: point.longitude });
        update.set('homeWard', ward);
        await update.save(null, MK);
    }
    return S.wardInfo(ward);
});

/** {location}: the ward whose boundary holds the point (S.wardInfo), or an empty map. */
Parse.Cloud.define('fetchWardInfoByLocation', async (request) => {
    C.requireUser(request);
    const ward = await C.findWardByPoint(request.params.location);
    return ward ? S.wardInfo(ward) : {};
});

/**
 * {wardId}: the ward's candidates. Active ones are the workers whose work area is that ward
 * (wardPanel "A" unless set), passive ones its PassiveCandidate rows. Each row has the worker
 * row keys (common.js workerRow), wardPanel, isActive, supporterCount, voteGain, isWinner,
 * isSupportedByMe and, for passive ones, facebookUrl; by panel, then most supported.
 */
Parse.Cloud.define('fetchWorkerListByWardWithPassive', async (request) => {
    const me = await S.mySetting(C.requireUser(request));
    if (typeof request.params.wardId !== 'string' || !request.params.wardId) return [];
    const ward = C.pointer('Ward', request.params.wardId);
    const [workers, candidates] = await Promise.all([
        new Parse.Query('AppSetting').equalTo('isWorker', true).equalTo('setupDone', true)
            .equalTo('isWardAssigned', true).equalTo('ward', ward).include('party').limit(1000)
            .find(MK),
        new Parse.Query('PassiveCandidate').equalTo('ward', ward).include('party').limit(1000).find(MK),
    ]);
    const supported = new Set();
    if (me) {
        const [ws, cs] = await Promise.all([
            new Parse.Query('WorkerSupport').equalTo('supporter', me).limit(10000).find(MK),
            new Parse.Query('PassiveCandidateSupport').equalTo('supporter', me).limit(10000).find(MK),
        ]);
        ws.forEach((row) => supported.add(row.get('worker').id));
        cs.forEach((row) => supported.add(row.get('candidate').id));
    }
    const common = (o) => ({
        wardPanel: o.get('wardPanel') || 'A',
        supporterCount: o.get('supporterCount') || 0,
        voteGain: o.get('voteGain') || 0,
        isWinner: !!o.get('isWinner'),
        isSupportedByMe: supported.has(o.id),
    });
    const rows = workers.map((w) => ({ ...C.workerRow(w), ...common(w), isActive: true }));
    for (const c of candidates) {
        const party = c.get('party');
        rows.push(C.clean({
            workerProfileId: c.id,
            workerProfileName: c.get('profileName'),
            workerProfileThumb: C.fileUrl(c.get('profilePicThumb')),
            workerPartyName: party ? party.get('partyName') : undefined,
            workerPartyCode: party ? party.get('partyCode') : undefined,
            workerPartyThumb: party ? C.fileUrl(party.get('symbolThumb')) : undefined,
            facebookUrl: c.get('facebookUrl'),
            ...common(c),
            isActive: false,
        }));
    }
    rows.sort((a, b) => a.wardPanel.localeCompare(b.wardPanel) || b.supporterCount - a.supporterCount);
    return rows;
});

/** The PassiveCandidate of {profileId}, or error 101. */
async function candidateOf(request) {
    const id = request.params.profileId;
    const candidate = typeof id === 'string' && id
        ? await new Parse.Query('PassiveCandidate').get(id, MK).catch(() => undefined) : undefined;
    if (!candidate) throw C.error(101, 'No such candidate');
    return candidate;
}

/** {profileId} of a passive candidate: the caller supports it; 924 when already. */
Parse.Cloud.define('supportPassiveWorker', async (request) => {
    const supporter = await S.requireSetting(request);
    return setSupport(supporter, await candidateOf(request), true);
});

/** {profileId} of a passive candidate: the caller's support ends. */
Parse.Cloud.define('unSupportPassiveWorker', async (request) => {
    const supporter = await S.requireSetting(request);
    return setSupport(supporter, await candidateOf(request), false);
});
