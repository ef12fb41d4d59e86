/*
 * Queries a SA:MP server over UDP. query retries queryOnce up to three times. Each attempt
 * resolves the host to an IPv4 address and opens a fresh socket. It sends the info packet from
 * buildPacket, reads the lock flag and both counts with readUShortLE, then times a ping on the
 * same socket. Any failure gives null.
 */
package ru.alrivio.launcher.network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.random.Random

/**
 * SA:MP ServerQuery client over UDP.
 * Sends 'i' opcode (server info), parses 11-byte header + player counts.
 * Measures round-trip time via a second 'p' ping packet.
 */
object SampQuery {

    /**
     * Packet layout: four magic bytes, the IPv4 address at 4–7, the port little-endian at 8–9, the
     * opcode at 10, then extra. For example, port 7777 (0x1E61) gives 0x61 then 0x1E. ipBytes must
     * hold at least four bytes.
     */
    private fun buildPacket(ipBytes: ByteArray, port: Int, opcode: Byte, extra: ByteArray = ByteArray(0)): ByteArray {
        val pkt = ByteArray(11 + extra.size)
        pkt[0] = 'S'.code.toByte()
        pkt[1] = 'A'.code.toByte()
        pkt[2] = 'M'.code.toByte()
        pkt[3] = 'P'.code.toByte()
        System.arraycopy(ipBytes, 0, pkt, 4, 4)
        pkt[8] = (port and 0xFF).toByte()
        pkt[9] = ((port shr 8) and 0xFF).toByte()
        pkt[10] = opcode
        if (extra.isNotEmpty()) System.arraycopy(extra, 0, pkt, 11, extra.size)
        return pkt
    }

    // Second 'p' ping round-trip on the same socket to measure latency
    private fun measurePing(socket: DatagramSocket, addr: InetAddress, port: Int, ipBytes: ByteArray): Int? {
        return try {
            // The reply is never compared with these four random bytes, so any datagram that
            // arrives within the timeout counts as the pong.
            val pkt = buildPacket(
                ipBytes, port, 0x70.toByte(),
                byteArrayOf(
                    Random.nextInt(256).toByte(),
                    Random.nextInt(256).toByte(),
                    Random.nextInt(256).toByte(),
                    Random.nextInt(256).toByte()
                )
            )
            val t0 = System.nanoTime()
            socket.send(DatagramPacket(pkt, pkt.size, addr, port))
            // Blocks up to the soTimeout that queryOnce set; a timeout throws, which yields null.
            socket.receive(DatagramPacket(ByteArray(64), 64))
            ((System.nanoTime() - t0) / 1_000_000).toInt().coerceAtLeast(1)
        } catch (_: Exception) { null }
    }

    private fun queryOnce(host: String, port: Int, timeoutMs: Int): Result? {
        val addr = try {
            // Only a four-byte address fits the packet header, so a host with no IPv4 address
            // returns null.
            InetAddress.getAllByName(host).firstOrNull { it.address?.size == 4 }
        } catch (_: Exception) { null } ?: return null

        val socket = try { DatagramSocket() } catch (_: Exception) { return null }
        return try {
            socket.soTimeout = timeoutMs
            val ipBytes = addr.address
            val pkt = buildPacket(ipBytes, port, 0x69.toByte())

            val start = System.nanoTime()
            socket.send(DatagramPacket(pkt, pkt.size, addr, port))

            val buf = ByteArray(4096)
            val recv = DatagramPacket(buf, buf.size)
            socket.receive(recv)
            // Nanoseconds are truncated to milliseconds and floored at 1, so a sub-millisecond
            // reply reports 1.
            val probeMs = ((System.nanoTime() - start) / 1_000_000).toInt().coerceAtLeast(1)

            // Bytes 11 through 15 hold the lock flag and the two counts, so shorter replies are
            // rejected.
            if (recv.length < 16) return null

            val locked = buf[11].toInt() != 0
            val players = readUShortLE(buf, 12)
            val max = readUShortLE(buf, 14)

            // If the ping fails, the info round-trip time is reported instead.
            val ping = measurePing(socket, addr, port, ipBytes) ?: probeMs

            Result(
                players = players,
                maxPlayers = max,
                pingMs = ping,
                passworded = locked
            )
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every path, including the early null return for a short reply.
            socket.close()
        }
    }

    /**
     * Unsigned little-endian read; bytes 0x2C, 0x01 give 300.
     */
    private fun readUShortLE(buf: ByteArray, offset: Int): Int {
        val b0 = buf[offset].toInt() and 0xFF
        val b1 = buf[offset + 1].toInt() and 0xFF
        return b0 or (b1 shl 8)
    }

    fun query(host: String, port: Int, timeoutMs: Int = 3000): Result? {
        repeat(3) { attempt ->
            queryOnce(host, port, timeoutMs)?.let { return it }
            // Sleeps 150 ms, then 300 ms, with no pause after the third attempt. An interrupt
            // aborts with null.
            if (attempt < 2) {
                // Linear backoff between retries
                try { Thread.sleep(150L * (attempt + 1)) } catch (_: InterruptedException) { return null }
            }
        }
        return null
    }

    data class Result(
        val players: Int,
        val maxPlayers: Int,
        val pingMs: Int,
        val passworded: Boolean = false
    )
}
