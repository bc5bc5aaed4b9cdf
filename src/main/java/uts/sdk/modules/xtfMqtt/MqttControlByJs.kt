/*
 * Adapts the JS-facing API to MqttControl. connectByJs copies each field of MqttOptJSONObject into
 * an MqttOpt, and the other methods forward to the base class, with UTSCallback objects turned
 * into Kotlin Boolean callbacks.
 */
package uts.sdk.modules.xtfMqtt

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback

open class MqttControlByJs : MqttControl() {

    open fun connectByJs(opt: MqttOptJSONObject): Unit {
        // Each of the four callbacks is wrapped in a lambda that reads opt's callback when it
        // fires and skips it if null, so MqttControl receives a non-null function for each of
        // them.
        return connect(
            MqttOpt(
                host = opt.host,
                webHost = opt.webHost,
                sslProtocol = opt.sslProtocol,
                sslInsecure = opt.sslInsecure,
                sslCaCertPath = opt.sslCaCertPath,
                sslClientCertPath = opt.sslClientCertPath,
                sslClientKeyPath = opt.sslClientKeyPath,
                sslClientKeyPassword = opt.sslClientKeyPassword,
                clientId = opt.clientId,
                username = opt.username,
                password = opt.password,
                willTopic = opt.willTopic,
                willMsg = opt.willMsg,
                willQos = opt.willQos,
                willRetain = opt.willRetain,
                topic = opt.topic,
                qos = opt.qos,
                cleanSession = opt.cleanSession,
                automaticReconnect = opt.automaticReconnect,
                keepAliveInterval = opt.keepAliveInterval,
                connectionTimeout = opt.connectionTimeout,
                hexRecMsg = opt.hexRecMsg,
                connectSuccess = { param -> 
                    if(opt.connectSuccess != null){
                    opt.connectSuccess?.invoke(param)
                }},
                connectLost = fun(){
                    if(opt.connectLost!=null){
                    opt.connectLost?.invoke()
                }},
                messageArrived = fun(topic:String,message:String){
                    if(opt.messageArrived!=null){
                    opt.messageArrived?.invoke(topic,message)
                }},
                deliveryComplete = fun(){
                    if(opt.deliveryComplete!=null){
                    opt.deliveryComplete?.invoke()
                }},
            )
        )
    }

    open fun subscribeByJs(topic: UTSArray<String>, qos: UTSArray<Number>, callback: UTSCallback): Unit {
        // The adapter is stored in fnJS and reused, so repeated calls with the same UTSCallback
        // pass the same function. A fnJS set beforehand must already be a (Boolean) -> Unit for
        // the cast below.
        if (callback.fnJS == null) {
            callback.fnJS = fun(param: Boolean){
                callback.invoke(param)
            }
        }
        return subscribe(topic, qos, callback.fnJS as (state: Boolean) -> Unit)
    }

    open fun unsubscribeByJs(topic: String, callback: UTSCallback): Unit {
        if (callback.fnJS == null) {
            callback.fnJS = fun(param: Boolean){
                callback.invoke(param)
            }
        }
        return unsubscribe(topic, callback.fnJS as (state: Boolean) -> Unit)
    }

    /**
     * Answers synchronously, unlike the other forwarded calls, which return before their work
     * finishes.
     */
    open fun isConnectedByJs(): Boolean {
        return isConnected()
    }

    open fun publishByJs(topic: String, msg: String, qos: Number, retained: Boolean): Unit {
        return publish(topic, msg, qos, retained)
    }

    open fun disconnectByJs(): Unit {
        return disconnect()
    }
}
