/*
 * Names the stages an item can be in while syncing.
 */
package studio.beldavan.nutraide

enum class SyncState { Local, Pending, Syncing, Confirmed, Offline }
