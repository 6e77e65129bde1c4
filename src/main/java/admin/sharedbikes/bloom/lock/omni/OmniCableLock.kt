package admin.sharedbikes.bloom.lock.omni

// BLOOM2 locks are found and shown as BLOOM1 and speak its protocol.
typealias OmniCableLock = OmniLock
