package com.valnezo.cosmicoriginsandroid;
import org.junit.Test;
public class DownloadRepeatTmpTest extends DownloadTest {
@Test public void r1_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r1_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r2_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r2_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r3_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r3_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r4_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r4_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r5_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r5_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r6_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r6_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r7_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r7_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r8_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r8_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r9_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r9_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r10_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r10_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r11_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r11_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
@Test public void r12_partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception { partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed(); }
@Test public void r12_downloadInProgressAndInstalledFolioSurviveRestart() throws Exception { downloadInProgressAndInstalledFolioSurviveRestart(); }
}
