/*
 * Maps each animation state to the JSON file it plays, read through value. Several constants share
 * one file, so a file name does not identify a single constant.
 */
package admin.sharedbikes.bloom.core.enum_

enum class BloomAnimations(val value: String) {
        REPUBLIC_UNLOCKED("republic_unlocked.json"),
        REPUBLIC_LOCKED("republic_locked.json"),
        REPUBLIC_CABLE_UNLOCKED("republic_cable_unlocked.json"),
        REPUBLIC_CABLE_LOCKED("republic_cable_locked.json"),
        LINKA_UNLOCKING("linka_unlocking.json"),
        LINKA_LOCKING("linka_locking.json"),
        TOP_LOCK("top_lock.json"),
        TOP_UNLOCK("top_unlock.json"),
        /**
         * DEFAULT and LOADING play the same file.
         */
        DEFAULT("Fetching.json"),
        LOADING("Fetching.json"),
        QR_HINT("qrcode.json"),
        DONE("Ok.json"),
        TRY_AGAIN("try_again.json"),
}
