/*
 * Lists the separately stored data documents. name() keys a document's database row and
 * getFileName gives its YAML file under data/.
 */
package com.telvetor.noblesteeds.storage;

/** Independently saved storage documents. */
public enum DataDocument {
    MARKET_TRANSACTIONS("market-transactions.yml"),
    MOUNT_RECORDS("mount-records.yml"),
    RELEASED_MOUNT_CLEANUP("released-mount-cleanup.yml"),
    MOUNT_REWARDS("mount-rewards.yml");

    private final String fileName;

    DataDocument(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
