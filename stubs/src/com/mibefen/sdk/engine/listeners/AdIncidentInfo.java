// Stand-in for the MibeFen ad-quality SDK's report of a blocked ad: why, and whether a new ad may be loaded.
package com.mibefen.sdk.engine.listeners;

public class AdIncidentInfo {
    public static class BlockReason {
        private final String reason;

        BlockReason(String reason) {
            this.reason = reason;
        }

        public String getReason() {
            return reason;
        }
    }

    private final BlockReason[] blockReasons;
    private final boolean shouldLoadNewAd;

    public AdIncidentInfo(boolean shouldLoadNewAd, String... reasons) {
        this.shouldLoadNewAd = shouldLoadNewAd;
        blockReasons = new BlockReason[reasons.length];
        for (int i = 0; i < reasons.length; i++) {
            blockReasons[i] = new BlockReason(reasons[i]);
        }
    }

    public BlockReason[] getBlockReasons() {
        return blockReasons;
    }

    public boolean getShouldLoadNewAd() {
        return shouldLoadNewAd;
    }
}
