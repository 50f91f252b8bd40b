/*
 * Finishes one bundle download on a worker thread. It locates the downloaded file in the documents
 * directory, verifies its checksum when one is expected (decrypting first when a signature is
 * given), unpacks and flattens it under versions/<name>, and records the bundle as PENDING. It
 * then either applies the bundle on the UI thread or queues it as the next bundle. Every failure
 * path cleans up files, sets success to false and falls through to shared handling that records an
 * ERROR bundle. Both outcomes end by removing and completing the future registered for this
 * version name in downloadFutures.
 */
package ee.talteza.capacitor_updater;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import app.color.TaskRunnable;

public final class DownloadTask implements Runnable {

    public final CapacitorUpdater updater;
    public final String versionName;
    public final String fileName;
    public final String version;
    public final String signature;
    public final String checksum;
    /**
     * When true, the file is flattened into place as it is and then deleted, with no checksum
     * verification or unzip step; when false, it is verified, unzipped and flattened.
     */
    public final boolean skipDownload;

    public DownloadTask(CapacitorUpdater updater, String versionName, String fileName, String version, String signature, String checksum, boolean skipDownload) {
        this.updater = updater;
        this.versionName = versionName;
        this.fileName = fileName;
        this.version = version;
        this.signature = signature;
        this.checksum = checksum;
        this.skipDownload = skipDownload;
    }

    @Override
    public final void run() {
        BundleInfo bundleInfo;
        // Stays true unless a failure path sets it to false before breaking out of the labeled
        // block.
        Boolean success = Boolean.TRUE;
        PluginLogger logger = updater.logger;
        // Stays null if building the path throws, so that cleanup call receives null.
        File downloadedZip = null;
        // Stays empty on the skipDownload path, so the PENDING record then stores an empty
        // checksum.
        String calculatedChecksum = "";
        downloadTry:
        {
            try {
                // Progress is reported as 71 before verification, 91 before flattening and 100
                // once the bundle info is saved.
                updater.notifyDownload(versionName, 71);
                downloadedZip = new File(updater.documentsDir, fileName);
            } catch (Exception e) {
                if (!skipDownload) {
                    updater.cleanupFile(downloadedZip);
                }
                if (!updater.deleteVersion(versionName)) {
                    logger.info("Failed to cleanup after error");
                    logger.debug("Version: " + version);
                }
                HashMap<String, String> errorStats = new HashMap<>();
                errorStats.put("version", version);
                updater.notifyListeners("downloadFailed", errorStats);
                updater.sendStats("download_fail");
                success = Boolean.FALSE;
                // Each failure path sets success to false and breaks out to the shared ERROR handling
                // below.
                break downloadTry;
            }

            // A null checksum is treated as an empty expected value.
            String targetSignature = (checksum != null) ? checksum : "";

            if (!skipDownload) {
                try {
                    // When a public key is configured, a checksum is mandatory and its absence
                    // fails the download.
                    if (!updater.publicKey.isEmpty() && targetSignature.isEmpty()) {
                        logger.error("Public key present but no checksum provided");
                        updater.sendStats("checksum_required");
                        throw new IOException("Checksum required when public key is present: " + versionName);
                    }

                    // With a signature, decryptFile runs on the file before it is hashed, and the
                    // expected checksum is itself decrypted with the public key before the
                    // comparison.
                    if (!signature.isEmpty()) {
                        ChecksumUtils.decryptFile(downloadedZip, updater.publicKey, signature);

                        targetSignature = ChecksumUtils.decryptChecksum(checksum, updater.publicKey);
                        calculatedChecksum = ChecksumUtils.calcChecksum(downloadedZip);
                    } else {
                        calculatedChecksum = ChecksumUtils.calcChecksum(downloadedZip);
                    }

                    ChecksumUtils.logChecksum("Calculated checksum", calculatedChecksum);
                    ChecksumUtils.logChecksum("Expected checksum", targetSignature);

                    // The comparison is enforced only when there is an expected checksum or a
                    // public key; with a null checksum and an empty key the target is "" and any
                    // calculated checksum is accepted.
                    if ((!targetSignature.isEmpty() || !updater.publicKey.isEmpty()) && !targetSignature.equals(calculatedChecksum)) {
                        logger.error("Checksum mismatch");
                        logger.debug("Expected: " + targetSignature + ", Got: " + calculatedChecksum);
                        updater.sendStats("checksum_fail");
                        throw new IOException("Checksum failed: " + versionName);
                    }
                } catch (Exception e) {
                    if (!skipDownload) {
                        updater.cleanupFile(downloadedZip);
                    }
                    if (!updater.deleteVersion(versionName)) {
                        logger.info("Failed to cleanup after error");
                        logger.debug("Version: " + version);
                    }
                    HashMap<String, String> errorStats = new HashMap<>();
                    errorStats.put("version", version);
                    updater.notifyListeners("downloadFailed", errorStats);
                    updater.sendStats("download_fail");
                    success = Boolean.FALSE;
                    break downloadTry;
                }
            }

            File unzippedDir = null;
            try {
                if (skipDownload) {
                    updater.notifyDownload(versionName, 91);
                    updater.flattenAssets(downloadedZip, "versions/" + versionName);
                    downloadedZip.delete();
                } else {
                    // Unzips into a temporary directory whose name is capgo_unzip_ followed by a
                    // random string, then flattens that directory into versions/<name>.
                    unzippedDir = updater.unzip(
                        downloadedZip,
                        versionName,
                        "capgo_unzip_" + CapacitorUpdater.randomString()
                    );
                    updater.notifyDownload(versionName, 91);
                    updater.flattenAssets(unzippedDir, "versions/" + versionName);
                    updater.backgroundExecutor.execute(new TaskRunnable(9, updater, versionName));
                }
                updater.saveBundleInfo(null, versionName);
                BundleInfo info = new BundleInfo(versionName, version, BundleStatus.PENDING, new Date(System.currentTimeMillis()), calculatedChecksum);
                updater.saveBundleInfo(info, versionName);

                updater.notifyDownload(versionName, 100);
                HashMap<String, Object> successStats = new HashMap<>();
                successStats.put("bundle", info.toMap());
                this.updater.logger.info("updateAvailable: " + successStats);
                this.updater.notifyListeners("updateAvailable", successStats);
                logger.info("setNext: " + success);
                logger.info("directUpdate: " + this.updater.directUpdate);
                // A direct update is applied on the UI thread, and the flag is reset so only this
                // download applies directly; otherwise the bundle id is stored as the next bundle.
                if (updater.directUpdate) {
                    updater.activity.runOnUiThread(new TaskRunnable(8, updater, info));
                    updater.directUpdate = false;
                } else {
                    updater.setNextBundle(info.getId());
                }

                if (!skipDownload) {
                    updater.cleanupFile(downloadedZip);
                }
            } catch (IOException e) {
                if (!skipDownload) {
                    updater.cleanupFile(unzippedDir);
                    updater.cleanupFile(downloadedZip);
                }
                e.printStackTrace();
                HashMap<String, String> errorStats = new HashMap<>();
                errorStats.put("version", version);
                updater.notifyListeners("downloadFailed", errorStats);
                updater.sendStats("download_fail");
                success = Boolean.FALSE;
                break downloadTry;
            }
        }

        // The ERROR record stores an empty checksum. onDownloadFinished is called on both the
        // failure and the success path.
        if (!success) {
            logger.error("Finish download failed");
            logger.debug("Version: " + version);
            bundleInfo = new BundleInfo(
                versionName,
                version,
                BundleStatus.ERROR,
                new Date(System.currentTimeMillis()),
                ""
            );
            updater.saveBundleInfo(bundleInfo, versionName);
            ChecksumUtils.onDownloadFinished(updater.activity, versionName, version);
            HashMap<String, String> errorStats = new HashMap<>();
            errorStats.put("version", version);
            errorStats.put("error", "finish_download_fail");
            updater.sendStatsForVersion("finish_download_fail", version);
            updater.notifyListeners("downloadFailed", errorStats);
        } else {
            ChecksumUtils.onDownloadFinished(updater.activity, versionName, version);
            // On success the future receives the bundle info read back from storage, which is the
            // PENDING record saved above.
            bundleInfo = updater.getBundleInfo(versionName);
        }
        // The future is looked up and removed by version name; when none is registered, nothing is
        // waiting and no completion happens.
        CompletableFuture<BundleInfo> completableFuture = (CompletableFuture<BundleInfo>) updater.downloadFutures.remove(versionName);
        if (completableFuture != null) {
            completableFuture.complete(bundleInfo);
        }
    }
}
