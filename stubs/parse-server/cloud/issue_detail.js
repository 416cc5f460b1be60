// The stand-in backend for the app: the functions of one issue's detail screen and its tabs
// (ViewIssueDetailFragment, ViewIssueDiscussionFragment, ViewIssueWorkerListFragment and
// IssueWorkerListAdapter, ResolutionProofActivity): the caller's status and marks, moderation
// status, flags, comments, workers, reviews and resolution proofs.
// Work status: a worker's status on an issue is the statusCode of their latest IssueStatusLog row
// with a code from 1 to 5 (1 notified, 2 working, 3 marked resolved, 4 resolution approved,
// 5 rejected); code 0 rows are the facers.
const C = require('./common');
const I = require('./issues');

const { MK } = C;

/** The caller's AppSetting; it must be a worker's (error 119 otherwise). */
async function requireWorker(user) {
    const setting = await C.getAppSetting(user);
    const type = setting && setting.get('workerType');
    if (!setting || !(setting.get('isWorker') === true || ['POL', 'PWK', 'SOW'].includes(type))) {
        throw C.error(119, 'Only a worker can do this');
    }
    return setting;
}

/** Error 119 unless the user reported the issue. */
function requireOwner(issue, user) {
    if (issue.get('userId') !== user.id) throw C.error(119, 'Only the reporter can do this');
}

/** The URL of the setting's thumb. */
function thumbOf(setting) {
    return setting && C.fileUrl(setting.get('profilePicThumb') || setting.get('profilePic'));
}

/** The party symbol thumb URL of a setting whose party is included. */
function partyThumbOf(setting) {
    const party = setting && setting.get('party');
    if (party && party.isDataAvailable()) {
        return C.fileUrl(party.get('symbolThumb') || party.get('symbol'));
    }
    return setting && C.fileUrl(setting.get('partySymbol'));
}

/** The worker's (userId) status on the issue: adds a row unless the status is already code. */
async function markWork(request, code, allowedFrom) {
    const user = C.requireUser(request);
    const issue = await I.liveIssue(request.params.issueId);
    const setting = await requireWorker(user);
    if (issue.get('userId') === user.id) throw C.error(119, 'The reporter cannot work on own issue');
    const current = await I.workStatus(issue.id, user.id);
    const from = current ? current.get('statusCode') : 0;
    if (allowedFrom.includes(from)) {
        await I.addStatusLog(issue.id, user.id, C.pointer('AppSetting', setting.id), code);
    }
    const now = await I.workStatus(issue.id, user.id);
    return { workStatusCode: now ? now.get('statusCode') : 0 };
}

// ----- the caller's status and marks -----

/**
 * fetchMyStatusForIssue {issueId} → {isFacingStatus: Boolean, isReportedByMe: Boolean,
 * workStatusCode?: Integer 1..5}. 911 for a removed issue.
 */
Parse.Cloud.define('fetchMyStatusForIssue', async (request) => {
    const user = C.requireUser(request);
    const issue = await I.liveIssue(request.params.issueId);
    const facing = await new Parse.Query('IssueStatusLog').equalTo('issueId', issue.id)
        .equalTo('userId', user.id).equalTo('statusCode', 0).first(MK);
    const work = await I.workStatus(issue.id, user.id);
    return C.clean({
        isFacingStatus: !!facing,
        isReportedByMe: issue.get('userId') === user.id,
        workStatusCode: work ? work.get('statusCode') : undefined,
    });
});

/**
 * markFacingIssueStatus {issueId} → {facerCount}: logs code 0 and raises IssueStatistics.facerCount.
 * 911 for a removed issue; 137 when the caller already faces it.
 */
Parse.Cloud.define('markFacingIssueStatus', async (request) => {
    const user = C.requireUser(request);
    const issue = await I.liveIssue(request.params.issueId);
    const facing = await new Parse.Query('IssueStatusLog').equalTo('issueId', issue.id)
        .equalTo('userId', user.id).equalTo('statusCode', 0).first(MK);
    if (facing) throw C.error(137, 'You already face this issue');
    const setting = await C.getAppSetting(user);
    await I.addStatusLog(issue.id, user.id, setting ? C.pointer('AppSetting', setting.id) : undefined, 0);
    let stats = await new Parse.Query('IssueStatistics').equalTo('issueId', issue.id).first(MK);
    if (!stats) {
        stats = new Parse.Object('IssueStatistics');
        stats.set({ issueId: issue.id, facerCount: 0 });
    }
    stats.increment('facerCount');
    await stats.save(null, MK);
    return { facerCount: stats.get('facerCount') };
});

/**
 * markNotifiedIssueStatus {issueId} → {workStatusCode}: a worker who has no status on the issue
 * yet becomes notified (1). 911 for a removed issue; 119 for a non-worker or the reporter.
 */
Parse.Cloud.define('markNotifiedIssueStatus', (request) => markWork(request, 1, [0]));

/**
 * markWorkingIssueStatus {issueId, workerType} → {workStatusCode}: the caller works on it (2),
 * from no status, notified or rejected. 911 for a removed issue; 119 for a non-worker or the
 * reporter.
 */
Parse.Cloud.define('markWorkingIssueStatus', (request) => markWork(request, 2, [0, 1, 5]));

/**
 * markResolvedIssueStatus {issueId, workerType} → {workStatusCode}: the caller marks it resolved
 * (3), from no status, notified, working or rejected. 911, 119 as markWorkingIssueStatus.
 */
Parse.Cloud.define('markResolvedIssueStatus', (request) => markWork(request, 3, [0, 1, 2, 5]));

/**
 * markClosedIssueStatus {issueId} → {status: 7}: the reporter closes the issue, which approves
 * the resolution of each worker who marked it resolved (code 4, objectorId the reporter).
 * 911 for a removed issue; 119 for anyone but the reporter.
 */
Parse.Cloud.define('markClosedIssueStatus', async (request) => {
    const user = C.requireUser(request);
    const issue = await I.liveIssue(request.params.issueId);
    requireOwner(issue, user);
    issue.set('status', I.STATUS_CLOSED);
    await issue.save(null, MK);
    const seen = new Set();
    for (const log of await I.workStatusLogs(issue.id)) {
        if (seen.has(log.get('userId'))) continue;
        seen.add(log.get('userId'));
        if (log.get('statusCode') === 3) {
            const setting = log.get('appSetting');
            await I.addStatusLog(issue.id, log.get('userId'),
                setting ? C.pointer('AppSetting', setting.id) : undefined, 4, user.id);
        }
    }
    return { status: I.STATUS_CLOSED };
});

// ----- moderation and flags -----

/**
 * fetchMyIssueReviewStatus {issueId} → {isPublished, isNewlyPublished, isModeratorApproved,
 * isModeratorReviewed: Boolean; issueVersion: Integer; reviewClauseCode?, moderatorComment?}.
 * The reporter only (119); 911 for a removed issue.
 */
Parse.Cloud.define('fetchMyIssueReviewStatus', async (request) => {
    const user = C.requireUser(request);
    const issue = await I.liveIssue(request.params.issueId);
    requireOwner(issue, user);
    return C.clean({
        isPublished: !!issue.get('isPublished'),
        isNewlyPublished: !!issue.get('isNewlyPublished'),
        isModeratorApproved: !!issue.get('isModeratorApproved'),
        isModeratorReviewed: !!issue.get('isModeratorReviewed'),
        issueVersion: issue.get('version') || 0,
        reviewClauseCode: issue.get('reviewClauseCode'),
        moderatorComment: issue.get('moderatorComment'),
    });
});

/**
 * fetchIssueFlagList {} → [{id, name, description, needsReason}] in IssueFlagReason.order; the
 * last one needs a typed reason.
 */
Parse.Cloud.define('fetchIssueFlagList', async (request) => {
    C.requireUser(request);
    const rows = await new Parse.Query('IssueFlagReason').ascending('order').limit(1000).find(MK);
    return rows.map((r) => C.clean({
        id: r.id,
        name: r.get('name'),
        description: r.get('description'),
        needsReason: !!r.get('needsReason'),
    }));
});

/**
 * reportFlagIssuePost {issueId, issueFlagId, flagReason} → {flagged: true}. 938 when the caller
 * already flagged the issue; 911 for a removed issue; 119 for the reporter; 141 for an unknown
 * reason or a missing typed reason.
 */
Parse.Cloud.define('reportFlagIssuePost', async (request) => {
    const user = C.requireUser(request);
    const p = request.params;
    const issue = await I.liveIssue(p.issueId);
    if (issue.get('userId') === user.id) throw C.error(119, 'The reporter cannot flag own issue');
    const reason = typeof p.issueFlagId === 'string' && p.issueFlagId
        ? await new Parse.Query('IssueFlagReason').get(p.issueFlagId, MK).catch(() => undefined)
        : undefined;
    if (!reason) throw C.error(141, 'Unknown flag reason');
    const text = typeof p.flagReason === 'string' ? p.flagReason.trim() : '';
    if (reason.get('needsReason') && !text) throw C.error(141, 'A reason is required');
    const old = await new Parse.Query('IssueFlag').equalTo('issueId', issue.id)
        .equalTo('userId', user.id).first(MK);
    if (old) throw C.jsonError(938, 'You have already flagged this issue');
    const flag = new Parse.Object('IssueFlag');
    flag.set(C.clean({ issueId: issue.id, userId: user.id, flagReasonId: reason.id,
        flagReason: text || undefined }));
    await flag.save(null, MK);
    return { flagged: true };
});

// ----- discussion -----

/**
 * fetchIssueCommentList {issueId, checkPoint?} → [{createdAt: Date, isIssueOwner: Boolean,
 * message, profileId, profileName, profileThumb, partyName, partyThumb}], oldest first, only those
 * after checkPoint when it is sent.
 */
Parse.Cloud.define('fetchIssueCommentList', async (request) => {
    C.requireUser(request);
    const p = request.params;
    const q = new Parse.Query('IssueComment').equalTo('issueId', String(p.issueId || ''))
        .include(['appSetting', 'appSetting.party']).ascending('createdAt').limit(1000);
    const checkPoint = I.toDate(p.checkPoint);
    if (checkPoint) q.greaterThan('createdAt', checkPoint);
    return (await q.find(MK)).map((c) => {
        const s = c.get('appSetting');
        const party = s && s.get('party');
        return C.clean({
            createdAt: c.createdAt,
            isIssueOwner: !!c.get('isIssueOwner'),
            message: c.get('message'),
            profileId: s && s.id,
            profileName: s && s.get('profileName'),
            profileThumb: thumbOf(s),
            partyName: party && party.isDataAvailable() ? party.get('partyName') : s && s.get('partyName'),
            partyThumb: partyThumbOf(s),
        });
    });
});

/**
 * postNewIssueComment {issueId, message} → the comment's createdAt (a Date). The reporter, or a
 * worker with status 2..5 on the issue (119 otherwise); 911 for a removed issue; 141 for an empty
 * message.
 */
Parse.Cloud.define('postNewIssueComment', async (request) => {
    const user = C.requireUser(request);
    const p = request.params;
    const issue = await I.liveIssue(p.issueId);
    const message = typeof p.message === 'string' ? p.message.trim() : '';
    if (!message) throw C.error(141, 'The message is empty');
    const isOwner = issue.get('userId') === user.id;
    if (!isOwner) {
        const work = await I.workStatus(issue.id, user.id);
        if (!work || work.get('statusCode') < 2) {
            throw C.error(119, 'Only the reporter and its workers can comment');
        }
    }
    const setting = await C.getAppSetting(user);
    const comment = new Parse.Object('IssueComment');
    comment.set(C.clean({ issueId: issue.id, userId: user.id, message, isIssueOwner: isOwner,
        appSetting: setting ? C.pointer('AppSetting', setting.id) : undefined }));
    await comment.save(null, MK);
    return comment.createdAt;
});

// ----- workers, reviews, proofs -----

/**
 * fetchIssueWorkerList {issueId} → [{workerId, workerProfileId, workerProfileName,
 * workerDisplayName, workerProfileGender, workerProfileThumb, workerPartyName, workerPartyCode,
 * workerPartyThumb, workStatusCode: Integer, workStatusCreatedDate, workerNotifiedDate,
 * workerMarkWorkingDate, workerMarkResolvedDate, workerResolutionApprovedDate,
 * workerResolutionRejectedDate (Dates, each the latest of its code, those reached),
 * workerIsResolver: Boolean (status 3..5), resolutionProofList: [File], rating?: Integer,
 * review?}] by status from 5 down to 1, then latest first.
 */
Parse.Cloud.define('fetchIssueWorkerList', async (request) => {
    C.requireUser(request);
    const issue = await I.findIssue(request.params.issueId);
    if (!issue) throw C.jsonError(911, 'This issue has been removed');
    const byWorker = new Map();
    for (const log of await I.workStatusLogs(issue.id)) {
        const id = log.get('userId');
        if (!byWorker.has(id)) byWorker.set(id, []);
        byWorker.get(id).push(log);
    }
    const ids = [...byWorker.keys()];
    const [proofs, reviews] = await Promise.all([
        new Parse.Query('ResolutionProof').equalTo('issue', issue.id).containedIn('worker', ids)
            .limit(10000).find(MK),
        new Parse.Query('IssueWorkerReview').equalTo('issueId', issue.id)
            .equalTo('userId', issue.get('userId')).containedIn('workerId', ids).limit(10000).find(MK),
    ]);
    const proofOf = new Map(proofs.map((r) => [r.get('worker'), I.fileList(r.get('imageProof'))]));
    const reviewOf = new Map(reviews.map((r) => [r.get('workerId'), r]));
    const dateKeys = { 1: 'workerNotifiedDate', 2: 'workerMarkWorkingDate',
        3: 'workerMarkResolvedDate', 4: 'workerResolutionApprovedDate',
        5: 'workerResolutionRejectedDate' };
    const rows = [];
    for (const [id, logs] of byWorker) {
        let setting = logs.map((l) => l.get('appSetting')).find((s) => s && s.isDataAvailable());
        if (!setting) {
            setting = await new Parse.Query('AppSetting').equalTo('user', C.pointer('_User', id))
                .include('party').first(MK);
        }
        const latest = logs[0];
        const code = latest.get('statusCode');
        const row = setting ? C.workerRow(setting) : {};
        row.workerId = id;
        row.workStatusCode = code;
        row.workStatusCreatedDate = latest.createdAt;
        for (const log of logs.slice().reverse()) row[dateKeys[log.get('statusCode')]] = log.createdAt;
        row.workerIsResolver = code >= 3;
        row.resolutionProofList = proofOf.get(id) || [];
        const review = reviewOf.get(id);
        if (review) Object.assign(row, C.clean({ rating: review.get('rating'), review: review.get('review') }));
        rows.push(row);
    }
    rows.sort((a, b) => b.workStatusCode - a.workStatusCode ||
        b.workStatusCreatedDate - a.workStatusCreatedDate);
    return rows;
});

/**
 * submitIssueWorkerReview {issueId, userId (the worker's), rating (1..5, rounded), review} →
 * {rating: Integer, review}. The reporter only (119), for a worker with a status on the issue
 * (141 otherwise); a second review replaces the first. 911 for a removed issue.
 */
Parse.Cloud.define('submitIssueWorkerReview', async (request) => {
    const user = C.requireUser(request);
    const p = request.params;
    const issue = await I.liveIssue(p.issueId);
    requireOwner(issue, user);
    const workerId = typeof p.userId === 'string' ? p.userId : '';
    if (!workerId || !(await I.workStatus(issue.id, workerId))) {
        throw C.error(141, 'This worker has no status on the issue');
    }
    const rating = Math.round(Number(p.rating));
    if (!(rating >= 1 && rating <= 5)) throw C.error(141, 'The rating must be from 1 to 5');
    const text = typeof p.review === 'string' ? p.review.trim() : '';
    let row = await new Parse.Query('IssueWorkerReview').equalTo('issueId', issue.id)
        .equalTo('userId', user.id).equalTo('workerId', workerId).first(MK);
    if (!row) {
        row = new Parse.Object('IssueWorkerReview');
        row.set({ issueId: issue.id, userId: user.id, workerId });
    }
    row.set({ rating, review: text });
    await row.save(null, MK);
    return { rating, review: text };
});

/**
 * addResolutionProof {issueId, imageProofList: [File] (new), oldImageUrlList: [String] (kept)} →
 * {resolutionProofList: [File]}: the caller's proof list becomes the kept files (in the order of
 * oldImageUrlList) and then the new ones. The caller must have work status 2..5 (119);
 * 911 for a removed issue.
 */
Parse.Cloud.define('addResolutionProof', async (request) => {
    const user = C.requireUser(request);
    const p = request.params;
    const issue = await I.liveIssue(p.issueId);
    const work = await I.workStatus(issue.id, user.id);
    if (!work || work.get('statusCode') < 2) {
        throw C.error(119, 'Only a worker on this issue can add proofs');
    }
    let row = await new Parse.Query('ResolutionProof').equalTo('issue', issue.id)
        .equalTo('worker', user.id).first(MK);
    if (!row) {
        row = new Parse.Object('ResolutionProof');
        row.set({ issue: issue.id, worker: user.id });
    }
    const list = I.keptFiles(row.get('imageProof'), p.oldImageUrlList)
        .concat(I.fileList(p.imageProofList));
    row.set('imageProof', list);
    await row.save(null, MK);
    return { resolutionProofList: list };
});

/** getResolutionProof {issueId, workerId (userId)} → {resolutionProofList: [File]}. */
Parse.Cloud.define('getResolutionProof', async (request) => {
    C.requireUser(request);
    const p = request.params;
    const row = await new Parse.Query('ResolutionProof').equalTo('issue', String(p.issueId || ''))
        .equalTo('worker', String(p.workerId || '')).first(MK);
    return { resolutionProofList: row ? I.fileList(row.get('imageProof')) : [] };
});
