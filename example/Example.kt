// The host's part, as the JS side of a page would play it: no UTS runtime runs here.
// Arguments: brokerUrl clientId topic message [caCertPath [clientCertPath clientKeyPath keyPassword]]
package example

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import uts.sdk.modules.xtfMqtt.MqttControlByJs
import uts.sdk.modules.xtfMqtt.MqttOptJSONObject

/**
 * Wraps a lambda as a UTSCallback, the way a JS function would arrive. Each invoke prints the name
 * and its space-joined arguments, then passes the raw arguments to then, and always returns null.
 */
fun callback(name: String, then: (Array<out Any?>) -> Unit = {}) = object : UTSCallback() {
    override fun invoke(vararg args: Any?): Any? {
        println("$name ${args.joinToString(" ")}")
        then(args)
        return null
    }
}

/**
 * Runs the full cycle in order: connect, publish to the subscribed topic, wait for the message to
 * come back, unsubscribe, disconnect. Each step waits on its own latch with a timeout.
 */
fun main(args: Array<String>) {
    if (args.size < 4) {
        println("usage: brokerUrl clientId topic message [caCertPath [clientCertPath clientKeyPath keyPassword]]")
        exitProcess(2)
    }
    val connected = CountDownLatch(1)
    val arrived = CountDownLatch(1)
    val unsubscribed = CountDownLatch(1)
    // This is set inside connectSuccess before the latch is released, so main reads it only after
    // await returns. The first argument must be exactly Boolean true.
    var success = false
    val mqtt = MqttControlByJs()
    val opt = MqttOptJSONObject()
    opt.host = args[0]
    opt.clientId = args[1]
    opt.topic = UTSArray(args[2])
    opt.qos = UTSArray<Number>(1)
    // getOrNull leaves each TLS option null when fewer arguments are given; for example, five
    // arguments set only the CA path.
    opt.sslCaCertPath = args.getOrNull(4)
    opt.sslClientCertPath = args.getOrNull(5)
    opt.sslClientKeyPath = args.getOrNull(6)
    opt.sslClientKeyPassword = args.getOrNull(7)
    opt.connectSuccess = callback("connectSuccess") { success = it[0] == true; connected.countDown() }
    opt.connectLost = callback("connectLost")
    opt.messageArrived = callback("messageArrived") { arrived.countDown() }
    opt.deliveryComplete = callback("deliveryComplete")
    mqtt.connectByJs(opt)
    // Exits with code 1 both on a 30-second timeout and on a false report.
    if (!connected.await(30, TimeUnit.SECONDS) || !success) exitProcess(1)
    mqtt.publishByJs(args[2], args[3], 1, false)
    // The await results here and below are not checked, so a missing message or unsubscribe only
    // delays the run by 10 seconds.
    arrived.await(10, TimeUnit.SECONDS)
    mqtt.unsubscribeByJs(args[2], callback("unsubscribe") { unsubscribed.countDown() })
    unsubscribed.await(10, TimeUnit.SECONDS)
    println("isConnected ${mqtt.isConnectedByJs()}")
    mqtt.disconnectByJs()
    // Polls up to 50 times at 100 ms, about five seconds in all, for the disconnect to take
    // effect.
    for (i in 1..50) if (mqtt.isConnectedByJs()) Thread.sleep(100)
    println("isConnected ${mqtt.isConnectedByJs()}")
    exitProcess(0)
}
