package net.sylarel.nodeapi.internal.persistence

// The class and its supertypes, breadth-first, each once, starting with the class itself.
internal fun hierarchy(clazz: Class<*>): Sequence<Class<*>> = sequence {
    val seen = HashSet<Class<*>>()
    val queue = ArrayDeque<Class<*>>().apply {
        add(clazz)
        // An interface has no superclass, so Object is added explicitly.
        if (clazz.isInterface) add(Object::class.java)
    }
    while (queue.isNotEmpty()) {
        val next = queue.removeFirst()
        // A type reached by several paths, such as an interface shared by a class and its
        // superclass, is yielded once.
        if (seen.add(next)) {
            yield(next)
            next.superclass?.let(queue::add)
            queue.addAll(next.interfaces)
        }
    }
}
