package app.launcher.util

/**
 * Gets the second element of a pair to be compared with another pair.
 */
class PairSecondComparator<T> : Comparator<T> {
    /**
     * Throws ClassCastException unless both are Pairs whose second is a Float or null; a null
     * second sorts before any number.
     */
    override fun compare(o1: T, o2: T) =
        compareValues((o1 as Pair<*, *>).second as Float?, (o2 as Pair<*, *>).second as Float?)
}
