// A plain stand-in for the UTS plug-in runtime (io.dcloud.uts), the host that loads this module.
// No registry serves it: it holds only the members the module calls, so the module can build and run.
package io.dcloud.uts

import java.io.File
import java.util.concurrent.Executors

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject : UTSObject()

/** A JS array: a list with a JS length. */
class UTSArray<E>(vararg items: E) : ArrayList<E>(items.asList()) {
    val length: Number get() = size
    fun toKotlinList(): List<E> = toList()
}

/** A function handed in from the JS side; fnJS is where the module keeps its Kotlin wrapper. */
abstract class UTSCallback {
    var fnJS: Any? = null
    abstract fun invoke(vararg args: Any?): Any?
}

class Dispatcher(name: String) {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }
    fun async(block: () -> Unit) {
        executor.execute(block)
    }
}

object UTSAndroid {
    private val dispatchers = HashMap<String, Dispatcher>()

    @Synchronized
    fun getDispatcher(name: String): Dispatcher = dispatchers.getOrPut(name) { Dispatcher(name) }

    /** A relative path is resolved against the working folder; an absolute one is kept. */
    fun getResourcePath(path: String): String = File(path).absolutePath
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

/** JS indexOf: the first position of the text, -1 where it is absent. */
fun String.indexOf(text: String): Number = this.indexOf(text, 0)
