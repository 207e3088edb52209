/*
 * Runs the replica's sync and returns its Boolean result as is.
 */
package studio.beldavan.nutraide

import mobile.Replica

suspend fun confirmSync(db: Replica): Boolean = db.sync()
