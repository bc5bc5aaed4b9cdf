/*
 * Carries the same settings as MqttOpt under the same field names, but as a UTSJSONObject. Every
 * field starts unset, so values arrive by assignment after construction rather than through a
 * constructor.
 */
package uts.sdk.modules.xtfMqtt

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MqttOptJSONObject : UTSJSONObject() {
    /**
     * host and clientId are lateinit instead of nullable, so reading either one before it is
     * assigned throws UninitializedPropertyAccessException.
     */
    lateinit var host: String
    var webHost: String? = null
    var sslProtocol: String? = null
    var sslInsecure: Boolean? = null
    var sslCaCertPath: String? = null
    var sslClientCertPath: String? = null
    var sslClientKeyPath: String? = null
    var sslClientKeyPassword: String? = null
    lateinit var clientId: String
    var username: String? = null
    var password: String? = null
    var willTopic: String? = null
    var willMsg: String? = null
    var willQos: Number? = null
    var willRetain: Boolean? = null
    var topic: UTSArray<String>? = null
    var qos: UTSArray<Number>? = null
    var cleanSession: Boolean? = null
    var automaticReconnect: Boolean? = null
    var keepAliveInterval: Number? = null
    var connectionTimeout: Number? = null
    var hexRecMsg: Boolean? = null
    /**
     * These callbacks are untyped UTSCallback values, unlike the typed function parameters in
     * MqttOpt, so their argument shapes are not checked at compile time.
     */
    var connectSuccess: UTSCallback? = null
    var connectLost: UTSCallback? = null
    var messageArrived: UTSCallback? = null
    var deliveryComplete: UTSCallback? = null
}
