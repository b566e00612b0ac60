/*
 * Computes a 32-byte BLAKE2sp digest incrementally. update deals the input out in 64-byte blocks,
 * round-robin over eight leaf TreeNodes, each with its own buffer, counter and chaining state.
 * digest finishes every leaf, feeds the eight leaf digests in order to a depth-1 root node, and
 * returns the root's output. Each TreeNode holds back its latest full block, so that its last
 * block can be compressed with the final flag.
 */
package com.garrelia.core.archive

import kotlin.math.min

/** BLAKE2sp: input blocks are spread over eight leaf nodes whose digests are hashed by a root node. */
class Blake2s {
    /**
     * Leaf order matters: the array index becomes the node offset, and only the eighth leaf
     * carries the last-node flag.
     */
    private val nodes = Array(8) { index ->
        TreeNode(nodeOffset = index, nodeDepth = 0, lastNode = index == 7)
    }
    /**
     * Total bytes taken by update; this count alone decides which leaf receives the next byte.
     */
    private var byteCount = 0L

    fun update(data: ByteArray, offset: Int, length: Int) {
        var position = offset
        var remaining = length
        while (remaining > 0) {
            // The block number modulo eight picks the leaf: byteCount 130 is in block 2, so it
            // goes to node 2, and 520 (block 8) wraps back to node 0.
            val nodeIndex = ((byteCount / Blake2sTables.BLOCK_BYTES) % Blake2sTables.PARALLELISM).toInt()
            // At byteCount 130 this is 62, so a chunk never crosses into the next leaf's block.
            val available = Blake2sTables.BLOCK_BYTES - ((byteCount % Blake2sTables.BLOCK_BYTES).toInt())
            val chunk = min(remaining, available)
            nodes[nodeIndex].update(data, position, chunk)
            position += chunk
            remaining -= chunk
            byteCount += chunk
        }
    }

    /**
     * The root has offset 0 and depth 1 and is a last node, so its final compression inverts both
     * finalization words.
     */
    fun digest(): ByteArray {
        val root = TreeNode(nodeOffset = 0, nodeDepth = 1, lastNode = true)
        for (node in nodes) {
            root.update(node.finish(), 0, Blake2sTables.DIGEST_BYTES)
        }
        return root.finish()
    }

    private class TreeNode(nodeOffset: Int, nodeDepth: Int, private val lastNode: Boolean) {
        // Parameter block: digest length, key length, fanout, max depth, node offset, node depth, inner length.
        private val hashState = Blake2sTables.INIT_VECTOR.copyOf().also { state ->
            state[0] = state[0] xor
                // With the constants below, this word is 32 or 8 shl 16 or 2 shl 24, which is
                // 0x02080020.
                Blake2sTables.DIGEST_BYTES xor
                (Blake2sTables.KEY_BYTES shl 8) xor
                (Blake2sTables.PARALLELISM shl 16) xor
                (Blake2sTables.MAX_DEPTH shl 24)
            state[2] = state[2] xor nodeOffset
            // Leaves get 0x20000000 here, and the depth-1 root gets 0x20010000.
            state[3] = state[3] xor
                ((nodeDepth shl 16) or (Blake2sTables.DIGEST_BYTES shl 24))
        }
        private val block = ByteArray(Blake2sTables.BLOCK_BYTES)
        private var blockLength = 0
        private var counter = 0L
        private val message = IntArray(16)
        private val work = IntArray(16)

        fun update(data: ByteArray, offset: Int, length: Int) {
            var position = offset
            var remaining = length
            while (remaining > 0) {
                // A full block is compressed only when more input arrives, so finish still has a
                // non-empty block to compress as the final one, even when the input is a multiple
                // of 64.
                if (blockLength == Blake2sTables.BLOCK_BYTES) {
                    counter += Blake2sTables.BLOCK_BYTES
                    compress(finalBlock = false)
                    blockLength = 0
                }
                val chunk = min(remaining, Blake2sTables.BLOCK_BYTES - blockLength)
                data.copyInto(block, blockLength, position, position + chunk)
                blockLength += chunk
                position += chunk
                remaining -= chunk
            }
        }

        fun finish(): ByteArray {
            // Only the real bytes count, not the zero padding, so a node that received 10 bytes
            // ends with counter 10.
            counter += blockLength
            block.fill(0, fromIndex = blockLength, toIndex = Blake2sTables.BLOCK_BYTES)
            compress(finalBlock = true)
            // Each word is written low byte first: index 5 takes bits 8 to 15 of word 1.
            return ByteArray(Blake2sTables.DIGEST_BYTES) { index ->
                (hashState[index / 4] ushr (8 * (index % 4))).toByte()
            }
        }

        private fun compress(finalBlock: Boolean) {
            for (index in 0 until 16) {
                // Words are read little-endian, and masking with 0xff stops negative bytes from
                // sign-extending.
                message[index] =
                    (block[index * 4].toInt() and 0xff) or
                        ((block[index * 4 + 1].toInt() and 0xff) shl 8) or
                        ((block[index * 4 + 2].toInt() and 0xff) shl 16) or
                        ((block[index * 4 + 3].toInt() and 0xff) shl 24)
            }

            for (index in 0 until 8) {
                work[index] = hashState[index]
                work[index + 8] = Blake2sTables.INIT_VECTOR[index]
            }
            work[12] = work[12] xor counter.toInt()
            work[13] = work[13] xor (counter ushr 32).toInt()

            // Word 14 is inverted on each node's final block, and word 15 only for a last node:
            // leaf 7 and the root.
            if (finalBlock) {
                work[14] = work[14].inv()
                if (lastNode) {
                    work[15] = work[15].inv()
                }
            }

            repeat(10) { round ->
                val schedule = Blake2sTables.SIGMA_TABLE[round]
                // The first four mixes work on the columns of the 4x4 state, and the last four on
                // its diagonals.
                mix(0, 4, 8, 12, message[schedule[0]], message[schedule[1]])
                mix(1, 5, 9, 13, message[schedule[2]], message[schedule[3]])
                mix(2, 6, 10, 14, message[schedule[4]], message[schedule[5]])
                mix(3, 7, 11, 15, message[schedule[6]], message[schedule[7]])
                mix(0, 5, 10, 15, message[schedule[8]], message[schedule[9]])
                mix(1, 6, 11, 12, message[schedule[10]], message[schedule[11]])
                mix(2, 7, 8, 13, message[schedule[12]], message[schedule[13]])
                mix(3, 4, 9, 14, message[schedule[14]], message[schedule[15]])
            }

            for (index in 0 until 8) {
                hashState[index] = hashState[index] xor work[index] xor work[index + 8]
            }
        }

        /**
         * Int addition wraps modulo 2^32, which gives the 32-bit sums this needs without masking.
         */
        private fun mix(a: Int, b: Int, c: Int, d: Int, x: Int, y: Int) {
            work[a] = work[a] + work[b] + x
            work[d] = (work[d] xor work[a]).rotateRight(16)
            work[c] = work[c] + work[d]
            work[b] = (work[b] xor work[c]).rotateRight(12)

            work[a] = work[a] + work[b] + y
            work[d] = (work[d] xor work[a]).rotateRight(8)
            work[c] = work[c] + work[d]
            work[b] = (work[b] xor work[c]).rotateRight(7)
        }
    }

    private object Blake2sTables {
        val INIT_VECTOR = intArrayOf(
            0x6a09e667,
            0xbb67ae85.toInt(),
            0x3c6ef372,
            0xa54ff53a.toInt(),
            0x510e527f,
            0x9b05688c.toInt(),
            0x1f83d9ab,
            0x5be0cd19,
        )

        val SIGMA_TABLE = arrayOf(
            intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15),
            intArrayOf(14, 10, 4, 8, 9, 15, 13, 6, 1, 12, 0, 2, 11, 7, 5, 3),
            intArrayOf(11, 8, 12, 0, 5, 2, 15, 13, 10, 14, 3, 6, 7, 1, 9, 4),
            intArrayOf(7, 9, 3, 1, 13, 12, 11, 14, 2, 6, 5, 10, 4, 0, 15, 8),
            intArrayOf(9, 0, 5, 7, 2, 4, 10, 15, 14, 1, 11, 12, 6, 8, 3, 13),
            intArrayOf(2, 12, 6, 10, 0, 11, 8, 3, 4, 13, 7, 5, 15, 14, 1, 9),
            intArrayOf(12, 5, 1, 15, 14, 13, 4, 10, 0, 7, 6, 3, 9, 2, 8, 11),
            intArrayOf(13, 11, 7, 14, 12, 1, 3, 9, 5, 0, 15, 4, 8, 6, 2, 10),
            intArrayOf(6, 15, 14, 9, 11, 3, 0, 8, 12, 2, 13, 7, 1, 4, 10, 5),
            intArrayOf(10, 2, 8, 4, 7, 6, 1, 5, 15, 11, 9, 14, 3, 12, 13, 0),
        )

        const val BLOCK_BYTES = 64
        const val PARALLELISM = 8
        const val DIGEST_BYTES = 32
        const val KEY_BYTES = 0
        const val MAX_DEPTH = 2
    }
}
