/*
 * Bundles items with their conflicts; as a data class it compares by value.
 */
package studio.beldavan.nutraide

data class Projection(val items: List<Item>, val conflicts: List<Dispute>)
