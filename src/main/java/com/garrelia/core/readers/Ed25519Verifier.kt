/*
 * Checks Ed25519 signatures with BigInteger arithmetic modulo p on the twisted Edwards curve.
 * verify decodes the key and R through decodePoint and recoverX, hashes them with the message into
 * a scalar, then tests the group equation with scalarMult, add and pointEquals. None of the
 * members holds mutable state.
 */
package com.garrelia.core.readers

import java.math.BigInteger
import java.security.MessageDigest

/** Pure-Kotlin Ed25519 signature verification. */
object Ed25519Verifier {
    private val two = BigInteger.valueOf(2)
    private val p = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
    /**
     * l is the order of the base point's subgroup: s must be below it, and h is reduced by it.
     */
    private val l = BigInteger.ONE.shiftLeft(252)
        .add(BigInteger("27742317777372353535851937790883648493"))
    /**
     * invert reads p and two, which are declared above, so they are already set when this
     * initializer runs.
     */
    private val d = BigInteger.valueOf(-121665).multiply(invert(BigInteger.valueOf(121666))).mod(p)
    /**
     * 2^((p-1)/4) squares to -1 mod p; recoverX uses it when its first root candidate squares to
     * -x2.
     */
    private val sqrtM1 = two.modPow(p.subtract(BigInteger.ONE).shiftRight(2), p)

    private class Point(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)

    private fun invert(a: BigInteger): BigInteger = a.modPow(p.subtract(two), p)

    // Extended twisted-Edwards coordinates (a = -1).
    private val d2 = d.shiftLeft(1).mod(p)
    private val identity = Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

    /**
     * Because dd is 2·Z1·Z2 and c uses 2d, the same formula also doubles a point, as scalarMult
     * relies on. e and f may be negative, but each final mod(p) returns a value in [0, p).
     */
    private fun add(p1: Point, p2: Point): Point {
        val a = (p1.y.subtract(p1.x)).multiply(p2.y.subtract(p2.x)).mod(p)
        val b = (p1.y.add(p1.x)).multiply(p2.y.add(p2.x)).mod(p)
        val c = p1.t.multiply(d2).multiply(p2.t).mod(p)
        val dd = p1.z.shiftLeft(1).multiply(p2.z).mod(p)
        val e = b.subtract(a)
        val f = dd.subtract(c)
        val g = dd.add(c)
        val h = b.add(a)
        return Point(
            e.multiply(f).mod(p),
            g.multiply(h).mod(p),
            f.multiply(g).mod(p),
            e.multiply(h).mod(p),
        )
    }

    /**
     * Double-and-add from the low bit: for s = 5 (binary 101), result gains base and 4·base. An s
     * of zero returns identity.
     */
    private fun scalarMult(s: BigInteger, pt: Point): Point {
        var result = identity
        var base = pt
        var k = s
        while (k.signum() > 0) {
            if (k.testBit(0)) result = add(result, base)
            base = add(base, base)
            k = k.shiftRight(1)
        }
        return result
    }

    /**
     * Compares X/Z and Y/Z by cross-multiplying, so no inversion is needed; T is not compared.
     */
    private fun pointEquals(p1: Point, p2: Point): Boolean {
        val xEq = p1.x.multiply(p2.z).subtract(p2.x.multiply(p1.z)).mod(p).signum() == 0
        val yEq = p1.y.multiply(p2.z).subtract(p2.y.multiply(p1.z)).mod(p).signum() == 0
        return xEq && yEq
    }

    /** Recover an affine x for the given y; returns null if y is not on the curve. */
    private fun recoverX(y: BigInteger, sign: Int): BigInteger? {
        if (y >= p) return null
        // The curve equation -x²+y² = 1+d·x²·y² gives x² = (y²-1)/(d·y²+1).
        val y2 = y.multiply(y)
        val u = y2.subtract(BigInteger.ONE)
        val v = d.multiply(y2).add(BigInteger.ONE)
        val x2 = u.multiply(invert(v)).mod(p)
        // x = 0 has no odd form, so a set sign bit is rejected.
        if (x2.signum() == 0) return if (sign != 0) null else BigInteger.ZERO
        // The candidate root is x2^((p+3)/8); if neither it nor its product with sqrtM1 squares to
        // x2, then x2 is not a square.
        var x = x2.modPow(p.add(BigInteger.valueOf(3)).shiftRight(3), p)
        if (x.multiply(x).subtract(x2).mod(p).signum() != 0) {
            x = x.multiply(sqrtM1).mod(p)
        }
        if (x.multiply(x).subtract(x2).mod(p).signum() != 0) return null
        // p is odd, so p - x flips the parity and selects the root that the sign bit asks for.
        if ((if (x.testBit(0)) 1 else 0) != sign) x = p.subtract(x)
        return x
    }

    private fun toLittleInt(bytes: ByteArray): BigInteger = BigInteger(1, bytes.reversedArray())

    private fun decodePoint(enc: ByteArray): Point? {
        if (enc.size != 32) return null
        // The encoding is y in little-endian order, with x's parity in the top bit of byte 31.
        val sign = (enc[31].toInt() ushr 7) and 1
        val yBytes = enc.copyOf()
        yBytes[31] = (yBytes[31].toInt() and 0x7F).toByte()
        val y = toLittleInt(yBytes)
        val x = recoverX(y, sign) ?: return null
        return Point(x, y, BigInteger.ONE, x.multiply(y).mod(p))
    }

    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != 32 || signature.size != 64) return false
        val a = decodePoint(publicKey) ?: return false
        val r = decodePoint(signature.copyOfRange(0, 32)) ?: return false
        val s = toLittleInt(signature.copyOfRange(32, 64))
        // Values of s at or above l are rejected, so each s has only one accepted encoding.
        if (s >= l) return false

        val h = MessageDigest.getInstance("SHA-512").run {
            update(signature.copyOfRange(0, 32)); update(publicKey); update(message)
            toLittleInt(digest()).mod(l)
        }

        // The base point has y = 4/5 mod p and the even x.
        val base = Point(
            recoverX(BigInteger.valueOf(4).multiply(invert(BigInteger.valueOf(5))).mod(p), 0)!!,
            BigInteger.valueOf(4).multiply(invert(BigInteger.valueOf(5))).mod(p),
            BigInteger.ONE,
            recoverX(BigInteger.valueOf(4).multiply(invert(BigInteger.valueOf(5))).mod(p), 0)!!
                .multiply(BigInteger.valueOf(4).multiply(invert(BigInteger.valueOf(5))).mod(p)).mod(p),
        )
        val left = scalarMult(s, base)
        val right = add(r, scalarMult(h, a))
        // The signature is valid when s·B equals R + h·A.
        return pointEquals(left, right)
    }
}
