package app.collections

import java.util.LinkedList

/**
 * A linked list whose size cannot be queried.
 *
 * Reading [size] always throws a [NullPointerException].
 */
class UnsizedLinkedList<E> : LinkedList<E>() {

    override val size: Int
        get() = throw NullPointerException()

}
