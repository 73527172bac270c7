package com.valnezo.cosmicoriginsandroid;
import org.junit.Test;
public class DownloadRepeatTmpTest extends DownloadTest {
@Test public void r1_cancelledDownloadLeavesNothingBehind() throws Exception { cancelledDownloadLeavesNothingBehind(); }
@Test public void r1_pausedDownloadWaitsAndResumes() throws Exception { pausedDownloadWaitsAndResumes(); }
@Test public void r1_secondDownloadPausesTheFirstUntilItIsDone() throws Exception { secondDownloadPausesTheFirstUntilItIsDone(); }
@Test public void r1_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r1_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r1_freeFolioDownloadsFromItsCoverAndOpens() throws Exception { freeFolioDownloadsFromItsCoverAndOpens(); }
@Test public void r2_cancelledDownloadLeavesNothingBehind() throws Exception { cancelledDownloadLeavesNothingBehind(); }
@Test public void r2_pausedDownloadWaitsAndResumes() throws Exception { pausedDownloadWaitsAndResumes(); }
@Test public void r2_secondDownloadPausesTheFirstUntilItIsDone() throws Exception { secondDownloadPausesTheFirstUntilItIsDone(); }
@Test public void r2_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r2_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r2_freeFolioDownloadsFromItsCoverAndOpens() throws Exception { freeFolioDownloadsFromItsCoverAndOpens(); }
@Test public void r3_cancelledDownloadLeavesNothingBehind() throws Exception { cancelledDownloadLeavesNothingBehind(); }
@Test public void r3_pausedDownloadWaitsAndResumes() throws Exception { pausedDownloadWaitsAndResumes(); }
@Test public void r3_secondDownloadPausesTheFirstUntilItIsDone() throws Exception { secondDownloadPausesTheFirstUntilItIsDone(); }
@Test public void r3_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r3_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r3_freeFolioDownloadsFromItsCoverAndOpens() throws Exception { freeFolioDownloadsFromItsCoverAndOpens(); }
@Test public void r4_cancelledDownloadLeavesNothingBehind() throws Exception { cancelledDownloadLeavesNothingBehind(); }
@Test public void r4_pausedDownloadWaitsAndResumes() throws Exception { pausedDownloadWaitsAndResumes(); }
@Test public void r4_secondDownloadPausesTheFirstUntilItIsDone() throws Exception { secondDownloadPausesTheFirstUntilItIsDone(); }
@Test public void r4_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r4_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r4_freeFolioDownloadsFromItsCoverAndOpens() throws Exception { freeFolioDownloadsFromItsCoverAndOpens(); }
@Test public void r5_cancelledDownloadLeavesNothingBehind() throws Exception { cancelledDownloadLeavesNothingBehind(); }
@Test public void r5_pausedDownloadWaitsAndResumes() throws Exception { pausedDownloadWaitsAndResumes(); }
@Test public void r5_secondDownloadPausesTheFirstUntilItIsDone() throws Exception { secondDownloadPausesTheFirstUntilItIsDone(); }
@Test public void r5_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r5_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r5_freeFolioDownloadsFromItsCoverAndOpens() throws Exception { freeFolioDownloadsFromItsCoverAndOpens(); }
@Test public void r6_cancelledDownloadLeavesNothingBehind() throws Exception { cancelledDownloadLeavesNothingBehind(); }
@Test public void r6_pausedDownloadWaitsAndResumes() throws Exception { pausedDownloadWaitsAndResumes(); }
@Test public void r6_secondDownloadPausesTheFirstUntilItIsDone() throws Exception { secondDownloadPausesTheFirstUntilItIsDone(); }
@Test public void r6_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r6_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r6_freeFolioDownloadsFromItsCoverAndOpens() throws Exception { freeFolioDownloadsFromItsCoverAndOpens(); }
}
