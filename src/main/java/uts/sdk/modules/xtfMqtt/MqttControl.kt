/*
 * Wraps one Paho MqttClient for the UTS plugin layer. connect, subscribe, unsubscribe, publish and
 * disconnect run as async jobs on the UTS "io" dispatcher and report results through callbacks.
 * connect fills the shared mqttConnectOptions, releases any earlier client, builds a new one and
 * installs a callback. After the broker accepts the connection, that callback subscribes the
 * configured topics and only then reports connectSuccess. The other operations act on whichever
 * client the latest connect stored, and isConnected is the one synchronous call.
 */
package uts.sdk.modules.xtfMqtt

import com.mqtt.ByteUtil
import com.mqtt.SSLUtil
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.indexOf
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

open class MqttControl {
    /**
     * Replaced on each connect, and null until the first connect job assigns it.
     */
    var client: MqttClient? = null
    /**
     * Shared across connects, and its fields are only written when the matching MqttOpt value is
     * set, so cleanSession=false from one connect still applies to a later connect that leaves
     * cleanSession null.
     */
    var mqttConnectOptions: MqttConnectOptions = MqttConnectOptions()

    private fun resolveCertPath(path: String?): String? {
        if (path == null || path == "") return null
        // Paths that already carry a scheme are passed through unchanged
        if (!path.startsWith("/") && path.indexOf("://") >= 0) return path
        // Other paths are resolved through the UTS resource mechanism
        return UTSAndroid.getResourcePath(path)
    }

    open fun connect(opt: MqttOpt) {
        // MqttClient.connect blocks until the broker answers or the timeout passes, so the whole
        // setup runs off the caller's thread and connect returns at once.
        UTSAndroid.getDispatcher("io").async {
            if ((opt.password ?: "") != "" || (opt.username ?: "") != "") {
                mqttConnectOptions.userName = opt.username!!
                mqttConnectOptions.password = opt.password!!.toCharArray()
            }
            if (opt.cleanSession != null) {
                mqttConnectOptions.isCleanSession = opt.cleanSession!!
            }
            if (opt.connectionTimeout != null) {
                mqttConnectOptions.connectionTimeout = opt.connectionTimeout!!.toInt()
            }
            if (opt.keepAliveInterval != null) {
                mqttConnectOptions.keepAliveInterval = opt.keepAliveInterval!!.toInt()
            }
            if (opt.automaticReconnect != null) {
                mqttConnectOptions.isAutomaticReconnect = opt.automaticReconnect!!
            }
            if (opt.host.startsWith("ssl://")) {
                // An absent or empty sslProtocol falls back to "TLS", and insecure is true only
                // for an explicit true.
                val protocol = if (opt.sslProtocol != null && opt.sslProtocol != "") opt.sslProtocol!! else "TLS"
                val insecure = opt.sslInsecure == true
                val caCertPath = resolveCertPath(opt.sslCaCertPath)
                val clientCertPath = resolveCertPath(opt.sslClientCertPath)
                val clientKeyPath = resolveCertPath(opt.sslClientKeyPath)
                val clientKeyPassword = opt.sslClientKeyPassword

                mqttConnectOptions.socketFactory = SSLUtil.createSocketFactory(
                    protocol,
                    insecure,
                    caCertPath,
                    clientCertPath,
                    clientKeyPath,
                    clientKeyPassword
                )
            }
            // A will topic also needs willMsg and willQos to be non-null. The will is retained only
            // when willRetain is true.
            if (opt.willTopic != null) {
                val bytes = opt.willMsg!!.toByteArray(Charsets.UTF_8)
                mqttConnectOptions.setWill(opt.willTopic!!, bytes, opt.willQos!!.toInt(), opt.willRetain == true)
            }

            // 初始化mqtt客户端
            try {
                // A new client is made on every connect. MemoryPersistence means QoS 1/2 state
                // does not survive the process. The client of an earlier connect is released first,
                // so it does not stay connected or keep reconnecting.
                if (client != null) {
                    try {
                        if (client!!.isConnected()) client!!.disconnect()
                        client!!.close(true)
                    } catch (e: Exception) {
                        // errors on releasing the earlier client are ignored
                    }
                }
                client = MqttClient(opt.host, opt.clientId, MemoryPersistence())
                client!!.setCallback(object : MqttCallbackExtended {
                    override fun connectionLost(throwable: Throwable) {
                        //连接断开，可以做重连
                        if(opt.connectLost!=null){
                            opt.connectLost?.invoke() 
                        }
                    }

                    override fun messageArrived(topic: String, mqttMessage: MqttMessage) {
                        //接收消息 可以放到队列处理
                        if(opt.messageArrived!=null){
                            // With hexRecMsg true the payload bytes go through
                            // ByteUtil.byte2HexString, and otherwise they are decoded as text with
                            // String(ByteArray).
                            if(opt.hexRecMsg == true){
                                opt.messageArrived?.invoke(topic,ByteUtil.byte2HexString(mqttMessage.payload))
                            }else{
                                opt.messageArrived?.invoke(topic,String(mqttMessage.payload))
                            }
                        }
                    }

                    override fun deliveryComplete(token: IMqttDeliveryToken) {
                        //消息是否发送成功
                        if(opt.deliveryComplete!=null){
                            opt.deliveryComplete?.invoke()
                        }
                    }

                    // Paho calls this after the first connect and again after each automatic
                    // reconnect, so the configured topics are subscribed again and connectSuccess
                    // can fire more than once.
                    override fun connectComplete(reconnect: Boolean, serverURI: String) {
                        //连接成功后订阅配置的主题
                        if(opt.qos != null || opt.topic != null){
                            subscribe(opt.topic!!, opt.qos!!) {
                                if (it) {
                                    if(opt.connectSuccess != null){
                                        opt.connectSuccess?.invoke(true)
                                    }
                                } else {
                                    // A failed subscription tears the connection down before
                                    // reporting false, so true means both the connection and the
                                    // subscription succeeded.
                                    disconnect() // 断开连接
                                    if(opt.connectSuccess != null){
                                        opt.connectSuccess?.invoke(false)
                                    }
                                }
                            }
                        }
                    }
                })

                // 连接mqtt
                client!!.connect(mqttConnectOptions)
                
            } catch (e: Exception) {
                e.printStackTrace()
                console.log(e)
                if(opt.connectSuccess != null){
                    opt.connectSuccess?.invoke(false)
                }
            }
        }
    }


    /**
     * topic and qos are paired by index, so ["a","b"] with [0,1] subscribes a at QoS 0 and b at
     * QoS 1. An empty topic list reports true without touching the client, while a null client or
     * a broker rejection reports false.
     */
    open fun subscribe(topic: UTSArray<String>, qos: UTSArray<Number>, callback: (Boolean) -> Unit) {
        UTSAndroid.getDispatcher("io").async {
            try {
                if(topic.length > 0){
                        client!!.subscribe(topic.toKotlinList().toTypedArray(),qos.toKotlinList().map { it.toInt() }.toIntArray())
                        callback(true)
                }else{
                    callback(true)
                }
            } catch (e: Exception) {
                console.log(e)
                callback(false)
            }
        }
    }

    open fun unsubscribe(topic: String, callback: (Boolean) -> Unit) {
        UTSAndroid.getDispatcher("io").async {
            try{
                // With no client the call still reports true.
                if(client != null){
                    client!!.unsubscribe(topic)
                }
                callback(true)
            }catch(e: Exception){
                callback(false)
            }
        }
    }


    /**
     * Reads the client on the caller's thread, so it returns false until the async connect job has
     * assigned and connected a client.
     */
    open fun isConnected(): Boolean {
        return if (client != null) {
            client!!.isConnected()
        } else {
            false
        }
    }

    /**
     * Errors are only printed, and a null client drops the message. Delivery is signalled only
     * through the deliveryComplete callback given to connect.
     */
    open fun publish(topic: String, msg: String, qos: Number, retained: Boolean) {
        UTSAndroid.getDispatcher("io").async {
            try {
                val bytes = msg.toByteArray(Charsets.UTF_8)
                val mqttMessage = MqttMessage()
                mqttMessage.qos = qos.toInt()
                mqttMessage.payload = bytes
                mqttMessage.isRetained = retained
                if (client != null) {
                    client!!.publish(topic, mqttMessage)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Disconnects but keeps the client object, which the next connect then closes.
     */
    open fun disconnect() {
        UTSAndroid.getDispatcher("io").async {
            try{
                if(client!=null){
                    client!!.disconnect()
                }
            }catch(e: Exception){
                // errors on disconnect are ignored
            }
        }
    }
}
