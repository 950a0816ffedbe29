/*
 * Holds thirteen 32-byte tables in a companion object and hands them out either through
 * position-named getters or through selectTable, which maps any integer onto one table by its
 * remainder mod 13. MacSignature calls selectTable with the seconds field of a date to pick the
 * table mixed into its timestamp digest.
 */
package com.talbetro.metadata.entities

class ByteTables {
    companion object {
        // Secret 32-byte tables; the values here are placeholders.
        private val tableFirst = ByteArray(32)

        private val tableSecond = ByteArray(32)

        private val tableThird = ByteArray(32)

        private val tableFourth = ByteArray(32)

        private val tableFifth = ByteArray(32)

        private val tableSixth = ByteArray(32)

        private val tableSeventh = ByteArray(32)

        private val tableEighth = ByteArray(32)

        private val tableNinth = ByteArray(32)

        private val tableTenth = ByteArray(32)

        private val tableEleventh = ByteArray(32)

        private val tableTwelfth = ByteArray(32)

        private val tableThirteenth = ByteArray(32)

        /**
         * Each getter returns the stored array itself, not a copy, so writing into the result
         * changes the table for every later caller, selectTable included.
         */
        fun getTableFirst() = tableFirst
        fun getTableSecond() = tableSecond
        fun getTableThird() = tableThird
        fun getTableFourth() = tableFourth
        fun getTableFifth() = tableFifth
        fun getTableSixth() = tableSixth
        fun getTableSeventh() = tableSeventh
        fun getTableEighth() = tableEighth
        fun getTableNinth() = tableNinth
        fun getTableTenth() = tableTenth
        fun getTableEleventh() = tableEleventh
        fun getTableTwelfth() = tableTwelfth
        fun getTableThirteenth() = tableThirteenth

        /**
         * Returns one of the thirteen tables, selected by n modulo 13.
         */
        fun selectTable(n: Int) = when (n % 13) {
            // Kotlin's % keeps the sign of n: 27 gives 1 and tableSecond, while -1 gives -1, which
            // falls to the else branch and tableFirst.
            0 -> tableFirst
            1 -> tableSecond
            2 -> tableThird
            3 -> tableFourth
            4 -> tableFifth
            5 -> tableSixth
            6 -> tableSeventh
            7 -> tableEighth
            8 -> tableNinth
            9 -> tableTenth
            10 -> tableEleventh
            11 -> tableTwelfth
            12 -> tableThirteenth
            else -> tableFirst
        }
    }
}
