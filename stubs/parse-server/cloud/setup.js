// The stand-in backend for the app: the cloud functions of profile setup and restore (the setup
// screens), and the profile helpers that profile.js and election.js share with them.
const C = require('./common');

const { MK } = C;

/** The includes that profileOf and mySetting fetch with an AppSetting. */
const PROFILE_INCLUDES = ['party', 'ward.municipalCorporation', 'ward.city',
    'homeWard.municipalCorporation', 'homeWard.city'];

/** The caller's AppSetting with PROFILE_INCLUDES, or undefined before setupProfile. */
function mySetting(user) {
    return new Parse.Query('AppSetting').equalTo('user', user).include(PROFILE_INCLUDES).first(MK);
}

/** The caller's AppSetting; error 209 without a session, 141 before setupProfile made it. */
async function requireSetting(request) {
    const setting = await mySetting(C.requireUser(request));
    if (!setting) throw C.error(141, 'The profile is not set up yet');
    return setting;
}

/** The AppSetting whose objectId is profileId, with PROFILE_INCLUDES; error 101 for none. */
async function profileOf(profileId) {
    const setting = typeof profileId === 'string' && profileId ? await new Parse.Query('AppSetting')
        .include(PROFILE_INCLUDES).get(profileId, MK).catch(() => undefined) : undefined;
    if (!setting) throw C.error(101, 'No such profile');
    return setting;
}

/**
 * Checks a display name as the app's forms do (^[a-z]+[a-z0-9]+$, at least 5 characters): error
 * 935 when invalid, 936 when another profile than ownId holds it.
 */
async function checkDisplayName(displayName, ownId) {
    if (typeof displayName !== 'string' || displayName.length < 5 ||
        !/^[a-z]+[a-z0-9]+$/.test(displayName)) {
        throw C.jsonError(935, 'The display name is invalid');
    }
    const query = new Parse.Query('AppSetting').equalTo('displayName', displayName);
    if (ownId) query.notEqualTo('objectId', ownId);
    if (await query.first(MK)) throw C.jsonError(936, 'The display name is taken');
}

/** Copies the party's name, symbol and independence onto the setting (party fetched). */
function setParty(setting, party) {
    setting.set('party', party);
    setting.set('partyName', party.get('partyName'));
    setting.set('isIndependent', !!party.get('isIndependent'));
    if (party.get('symbolThumb') || party.get('symbol')) {
        setting.set('partySymbol', party.get('symbolThumb') || party.get('symbol'));
    }
}

/** The Party with this id, or error 101. */
async function partyOf(partyId) {
    const party = typeof partyId === 'string' && partyId
        ? await new Parse.Query('Party').get(partyId, MK).catch(() => undefined) : undefined;
    if (!party) throw C.error(101, 'No such party');
    return party;
}

/**
 * Sets the work area from the params of setupProfile and updateWorkArea: a ward
 * ({isWardAssigned: true, wardId, wardAreaCenter?}) or 4 drawn corners ({workAreaPointList,
 * workAreaCenter?}). Error 101 for an unknown ward, 141 for fewer than 3 corners.
 */
async function setWorkArea(setting, params) {
    if (params.isWardAssigned) {
        const ward = typeof params.wardId === 'string' && params.wardId ? await new Parse.Query('Ward')
            .include(['municipalCorporation', 'city']).get(params.wardId, MK).catch(() => undefined)
            : undefined;
        if (!ward) throw C.error(101, 'No such ward');
        setting.set('isWardAssigned', true);
        setting.set('ward', ward);
        setting.unset('workArea4points');
        setting.set('workAreaCenter', C.toGeoPoint(params.wardAreaCenter) ||
            C.toGeoPoint(ward.get('center')) || C.centerOf(C.toRings(ward.get('boundaryList'))[0]));
    } else {
        const points = C.toGeoPointList(params.workAreaPointList);
        if (points.length < 3) throw C.error(141, 'The work area needs its corner points');
        setting.set('isWardAssigned', false);
        setting.unset('ward');
        setting.set('workArea4points', points);
        setting.set('workAreaCenter', C.toGeoPoint(params.workAreaCenter) || C.centerOf(points));
    }
}

/** A Date inside the given year (mid-year, so that any time zone reads the same year). */
function yearDate(year) {
    return typeof year === 'number' ? new Date(Date.UTC(year, 6, 1)) : undefined;
}

/**
 * The public profile keys of setupProfile and updateWorkerProfile (and of setupLastKnownState):
 * profileId, profileName, displayName, profilePicUrl, profileThumbUrl, profileCoverUrl,
 * profileVersion; partyId, partyName, partyCode, partyThumbUrl, partyVersion.
 */
function profileResult(setting) {
    const party = setting.get('party');
    const hasParty = !!party && party.isDataAvailable();
    return C.clean({
        profileId: setting.id,
        profileName: setting.get('profileName'),
        displayName: setting.get('displayName'),
        profilePicUrl: C.fileUrl(setting.get('profilePic')),
        profileThumbUrl: C.fileUrl(setting.get('profilePicThumb') || setting.get('profilePic')),
        profileCoverUrl: C.fileUrl(setting.get('profileCoverPic')),
        profileVersion: setting.get('profileVersion') || 1,
        partyId: party ? party.id : undefined,
        partyName: hasParty ? party.get('partyName') : setting.get('partyName'),
        partyCode: hasParty ? party.get('partyCode') : undefined,
        partyThumbUrl: C.fileUrl(hasParty ? party.get('symbolThumb') : setting.get('partySymbol')),
        partyVersion: hasParty ? party.get('version') : undefined,
    });
}

/**
 * A ward (municipalCorporation and city fetched) as the app reads it: wardId, wardName,
 * wardNumber, wardAreaCenter, municipalCorpId, municipalCorpName, municipalCorpAcronym,
 * wardCityId, wardCityName, wardStateName, and wardBoundaryList (rings of GeoPoints).
 */
function wardInfo(ward) {
    const mc = ward.get('municipalCorporation');
    const city = ward.get('city');
    const hasMc = !!mc && mc.isDataAvailable();
    const hasCity = !!city && city.isDataAvailable();
    return C.clean({
        wardId: ward.id,
        wardName: ward.get('name'),
        wardNumber: ward.get('number'),
        wardAreaCenter: C.toGeoPoint(ward.get('center')),
        municipalCorpId: mc ? mc.id : undefined,
        municipalCorpName: hasMc ? mc.get('name') : undefined,
        municipalCorpAcronym: hasMc ? mc.get('acronym') : undefined,
        wardCityId: city ? city.id : undefined,
        wardCityName: hasCity ? city.get('name') : undefined,
        wardStateName: hasCity ? city.get('stateName') : undefined,
        wardBoundaryList: C.toRings(ward.get('boundaryList')),
    });
}

/** The work area keys: isWardAssigned, and wardId + wardBoundaryList or workAreaPointList. */
function workAreaInfo(setting) {
    const ward = setting.get('ward');
    if (setting.get('isWardAssigned') && ward && ward.isDataAvailable()) {
        return { isWardAssigned: true, ...wardInfo(ward) };
    }
    return C.clean({
        isWardAssigned: false,
        workAreaPointList: setting.get('workArea4points')
            ? C.toGeoPointList(setting.get('workArea4points')) : undefined,
    });
}

/**
 * Where the user last stood (the installation of this session's device), else home, else the
 * work area's centre; undefined when none is known.
 */
async function referencePointOf(request, setting) {
    if (request.installationId) {
        const installation = await new Parse.Query(Parse.Installation)
            .equalTo('installationId', request.installationId).first(MK);
        const point = installation && C.toGeoPoint(installation.get('installation_location'));
        if (point) return point;
    }
    if (!setting) return undefined;
    return C.toGeoPoint(setting.get('homeLocation')) || C.toGeoPoint(setting.get('workAreaCenter'));
}

// ----- the cloud functions -----

/**
 * The user's setup state for SetupProfileActivity's restore: {setupDone: false} before setup,
 * else setupDone, setupStage, isWorker, workerType, gender, countryCode, birthYear (a Date in
 * that year), supporterCount; for workers the keys of profileResult and workAreaInfo,
 * qualificationCode, currentExtPosition*, office*; and the home ward (home*) when one is set.
 */
Parse.Cloud.define('setupLastKnownState', async (request) => {
    const setting = await mySetting(C.requireUser(request));
    if (!setting || !setting.get('setupDone')) return { setupDone: false };
    const result = {
        setupDone: true,
        setupStage: setting.get('setupStage'),
        isWorker: !!setting.get('isWorker'),
        workerType: setting.get('workerType'),
        gender: setting.get('gender'),
        countryCode: setting.get('countryCode'),
        birthYear: yearDate(setting.get('birthYear')),
        supporterCount: setting.get('supporterCount') || 0,
    };
    if (setting.get('isWorker')) {
        const area = workAreaInfo(setting);
        Object.assign(result, profileResult(setting), {
            qualificationCode: setting.get('qualificationCode'),
            currentExtPositionCode: setting.get('currentExtPositionCode'),
            currentExtPositionStatusCode: setting.get('currentExtPositionStatusCode'),
            currentExtPositionElectedDate: setting.get('currentExtPositionElectedDate'),
            officeAddress: setting.get('officeAddress'),
            officeEmail: setting.get('officeEmail'),
            officePhone: setting.get('officePhone'),
            isWardAssigned: area.isWardAssigned,
            wardId: area.wardId,
            wardBoundaryList: area.wardBoundaryList,
            workAreaPointList: area.workAreaPointList,
        });
    }
    const homeWard = setting.get('homeWard');
    const home = C.toGeoPoint(setting.get('homeLocation'));
    if (home && homeWard && homeWard.isDataAvailable()) {
        const w = wardInfo(homeWard);
        Object.assign(result, {
            homeLocation: home,
            homeWardId: w.wardId,
            homeWardName: w.wardName,
            homeWardNumber: w.wardNumber,
            homeMunicipalCorpId: w.municipalCorpId,
            homeMunicipalCorpName: w.municipalCorpName,
            homeMunicipalCorpAcronym: w.municipalCorpAcronym,
            homeCityId: w.wardCityId,
            homeCityName: w.wardCityName,
            homeWardBoundaryList: w.wardBoundaryList,
        });
    }
    return C.clean(result);
});

/** {displayName}: succeeds when the name is valid and free (the caller's own counts as free). */
Parse.Cloud.define('checkDisplayNameAvailable', async (request) => {
    const setting = await mySetting(C.requireUser(request));
    await checkDisplayName(request.params.displayName, setting && setting.id);
    return { displayName: request.params.displayName };
});

/**
 * Makes (or remakes) the caller's AppSetting. Citizen: {workerType: "COM", gender, birthYear,
 * countryCode}. Worker: {workerType: "POL"|"PWK", profileName, displayName, gender, birthYear,
 * countryCode, associationId (a party id for POL, a politician's profileId for PWK),
 * isWardAssigned, wardId + wardAreaCenter | workAreaPointList + workAreaCenter, profilePic?}.
 * Returns profileResult. Errors: 935/936 for the display name, 101 for an unknown party,
 * politician or ward.
 */
Parse.Cloud.define('setupProfile', async (request) => {
    const user = C.requireUser(request);
    const p = request.params;
    const workerType = ['POL', 'PWK'].includes(p.workerType) ? p.workerType : 'COM';
    let setting = await mySetting(user);
    if (!setting) {
        setting = new Parse.Object('AppSetting');
        setting.set('user', user);
        setting.set('supporterCount', 0);
        setting.set('isVerified', false);
    }
    setting.set('workerType', workerType);
    setting.set('isWorker', workerType !== 'COM');
    if (p.gender) setting.set('gender', p.gender);
    if (typeof p.birthYear === 'number') setting.set('birthYear', p.birthYear);
    if (p.countryCode) setting.set('countryCode', p.countryCode);
    if (workerType === 'COM') {
        setting.set('setupStage', '1');
    } else {
        await checkDisplayName(p.displayName, setting.id);
        setting.set('profileName', String(p.profileName || '').replace(/\s+/g, ' ').trim());
        setting.set('displayName', p.displayName);
        if (workerType === 'POL') {
            setParty(setting, await partyOf(p.associationId));
            setting.unset('association');
        } else {
            const politician = await profileOf(p.associationId);
            if (politician.get('workerType') !== 'POL') throw C.error(101, 'No such politician');
            setting.set('association', politician);
            if (politician.get('party')) setParty(setting, await partyOf(politician.get('party').id));
        }
        await setWorkArea(setting, p);
        if (p.profilePic instanceof Parse.File) {
            setting.set('profilePic', p.profilePic);
            setting.set('profilePicThumb', p.profilePic);
        }
        setting.set('setupStage', '3');
    }
    setting.set('profileVersion', setting.isNew() ? 1 : (setting.get('profileVersion') || 0) + 1);
    setting.set('setupDone', true);
    await setting.save(null, MK);
    return profileResult(await profileOf(setting.id));
});

/**
 * The listed parties of {countryCode, searchText?} (text in the name or code), by name:
 * {itemList: [{id, title, subTitle (the code), version, isIndependent, avatar (symbol URL)}]}.
 */
Parse.Cloud.define('fetchPartyList', async (request) => {
    C.requireUser(request);
    const query = new Parse.Query('Party').equalTo('countryCode', request.params.countryCode || 'IND')
        .equalTo('isListed', true).ascending('partyName').limit(1000);
    let parties = await query.find(MK);
    const text = (request.params.searchText || '').trim().toLowerCase();
    if (text) {
        parties = parties.filter((party) =>
            (party.get('partyName') || '').toLowerCase().includes(text) ||
            (party.get('partyCode') || '').toLowerCase().includes(text));
    }
    return {
        itemList: parties.map((party) => C.clean({
            id: party.id,
            title: party.get('partyName'),
            subTitle: party.get('partyCode'),
            version: party.get('version') || 1,
            isIndependent: !!party.get('isIndependent'),
            avatar: C.fileUrl(party.get('symbolThumb') || party.get('symbol')),
        })),
    };
});

/**
 * The politicians of {countryCode, searchText?} (text in the name or display name), by name, as
 * association rows: {itemList: [{id (profileId), title (name), subTitle (party name), version,
 * isIndependent, avatar (picture URL)}]}.
 */
Parse.Cloud.define('fetchPoliticianList', async (request) => {
    C.requireUser(request);
    let politicians = await new Parse.Query('AppSetting').equalTo('workerType', 'POL')
        .equalTo('setupDone', true).equalTo('countryCode', request.params.countryCode || 'IND')
        .include('party').ascending('profileName').limit(1000).find(MK);
    const text = (request.params.searchText || '').trim().toLowerCase();
    if (text) {
        politicians = politicians.filter((s) =>
            (s.get('profileName') || '').toLowerCase().includes(text) ||
            (s.get('displayName') || '').includes(text));
    }
    return {
        itemList: politicians.map((s) => {
            const profile = profileResult(s);
            return C.clean({
                id: s.id,
                title: profile.profileName,
                subTitle: profile.partyName,
                version: profile.profileVersion,
                isIndependent: !!s.get('isIndependent'),
                avatar: profile.profileThumbUrl,
            });
        }),
    };
});

/**
 * Every municipal corporation, by city name then name: {municipalCorporationList: [{cityId,
 * cityName, municipalCorporationId, municipalCorporationName, municipalCorporationAcronym}]}.
 */
Parse.Cloud.define('fetchMunicipalCorporationList', async (request) => {
    C.requireUser(request);
    const mcs = await new Parse.Query('MunicipalCorporation').include('city').limit(10000).find(MK);
    const rows = mcs.map((mc) => C.clean({
        cityId: mc.get('city') && mc.get('city').id,
        cityName: mc.get('city') && mc.get('city').get('name'),
        municipalCorporationId: mc.id,
        municipalCorporationName: mc.get('name'),
        municipalCorporationAcronym: mc.get('acronym'),
    }));
    rows.sort((a, b) => (a.cityName || '').localeCompare(b.cityName || '') ||
        (a.municipalCorporationName || '').localeCompare(b.municipalCorporationName || ''));
    return { municipalCorporationList: rows };
});

/**
 * The wards of {municipalCorporationId}, by number: {wardList: [{wardId, wardName, wardNumber,
 * wardAreaCenter, cityId, wardBoundaryList}]}. Shared with fetchMunicipalWardListForWorker.
 */
async function wardListOf(request) {
    C.requireUser(request);
    const mcId = request.params.municipalCorporationId;
    const wards = typeof mcId === 'string' && mcId ? await new Parse.Query('Ward')
        .equalTo('municipalCorporation', C.pointer('MunicipalCorporation', mcId)).limit(10000)
        .find(MK) : [];
    wards.sort((a, b) => (parseInt(a.get('number'), 10) || 0) - (parseInt(b.get('number'), 10) || 0));
    return {
        wardList: wards.map((ward) => C.clean({
            wardId: ward.id,
            wardName: ward.get('name'),
            wardNumber: ward.get('number'),
            wardAreaCenter: C.toGeoPoint(ward.get('center')),
            cityId: ward.get('city') && ward.get('city').id,
            wardBoundaryList: C.toRings(ward.get('boundaryList')),
        })),
    };
}

Parse.Cloud.define('fetchMunicipalWardList', wardListOf);

module.exports = {
    PROFILE_INCLUDES, mySetting, requireSetting, profileOf, checkDisplayName, setParty, partyOf,
    setWorkArea, yearDate, profileResult, wardInfo, workAreaInfo, referencePointOf, wardListOf,
};
