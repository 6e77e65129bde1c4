package admin.sharedbikes.bloom.lock.bl10

import admin.sharedbikes.bloom.lock.omni.OmniLock

// KKSLOCK locks are found and shown as BLOOM1 and speak its protocol.
typealias BL10Lock = OmniLock
