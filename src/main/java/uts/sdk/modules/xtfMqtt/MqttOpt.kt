/*
 * Holds the connection settings for an MQTT client as a mutable UTSObject: broker addresses, SSL
 * file paths and password, credentials, a last-will message, topic and qos arrays, session and
 * timing flags, and four callback hooks. Each constructor argument is stored in a same-named var,
 * so every setting can still be changed after construction.
 */
package uts.sdk.modules.xtfMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Only host and clientId have no default, so every other option can be left out and stays null
 * until it is set.
 */
open class MqttOpt (
    host: String,
    webHost: String? = null,
    sslProtocol: String? = null,
    sslInsecure: Boolean? = null,
    sslCaCertPath: String? = null,
    sslClientCertPath: String? = null,
    sslClientKeyPath: String? = null,
    sslClientKeyPassword: String? = null,
    clientId: String,
    username: String? = null,
    password: String? = null,
    willTopic: String? = null,
    willMsg: String? = null,
    willQos: Number? = null,
    willRetain: Boolean? = null,
    topic: UTSArray<String>? = null,
    qos: UTSArray<Number>? = null,
    cleanSession: Boolean? = null,
    automaticReconnect: Boolean? = null,
    keepAliveInterval: Number? = null,
    connectionTimeout: Number? = null,
    hexRecMsg: Boolean? = null,
    connectSuccess: ((success: Boolean) -> Unit)? = null,
    connectLost: (() -> Unit)? = null,
    messageArrived: ((topic: String, msg: String) -> Unit)? = null,
    deliveryComplete: (() -> Unit)? = null
) : UTSObject() {
    @JsonNotNull
    var host = host
    var webHost = webHost
    var sslProtocol = sslProtocol
    var sslInsecure = sslInsecure
    var sslCaCertPath = sslCaCertPath
    var sslClientCertPath = sslClientCertPath
    var sslClientKeyPath = sslClientKeyPath
    var sslClientKeyPassword = sslClientKeyPassword
    @JsonNotNull
    var clientId = clientId
    var username = username
    var password = password
    var willTopic = willTopic
    var willMsg = willMsg
    var willQos = willQos
    var willRetain = willRetain
    var topic = topic
    var qos = qos
    var cleanSession = cleanSession
    var automaticReconnect = automaticReconnect
    var keepAliveInterval = keepAliveInterval
    var connectionTimeout = connectionTimeout
    var hexRecMsg = hexRecMsg
    /**
     * The four hooks are typed Kotlin functions that take a Boolean, nothing, or a topic and a
     * message string, and any of them may be null.
     */
    var connectSuccess = connectSuccess
    var connectLost = connectLost
    var messageArrived = messageArrived
    var deliveryComplete = deliveryComplete
}
