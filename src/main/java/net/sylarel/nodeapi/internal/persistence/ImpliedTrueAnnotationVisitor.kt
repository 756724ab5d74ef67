package net.sylarel.nodeapi.internal.persistence

import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.HibernateAnnotationRewriter
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.logger
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.simpleName
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.Opcodes.ASM9

/**
 * Buffers an annotation's `value` until the end. A value of `false` was the default and Hibernate 7
 * has no such setting, so the annotation is dropped; otherwise it is emitted without a value, which
 * implies `true`.
 */
internal class ImpliedTrueAnnotationVisitor(
        private val emit: (String, Boolean) -> AnnotationVisitor?,
        private val descriptor: String,
        private val visible: Boolean,
        private val rewriter: HibernateAnnotationRewriter,
        private val site: String
) : AnnotationVisitor(ASM9) {
    /**
     * Starts as true so an annotation visited with no `value` is still emitted, as its absent
     * value meant true.
     */
    private var setting: Any? = true

    override fun visit(name: String?, value: Any?) {
        if (name == "value") setting = value
    }

    override fun visitEnd() {
        if (setting == false) {
            if (logger.isDebugEnabled) logger.debug(
                    "Dropped ${descriptor.simpleName()}(false) on ${rewriter.className}.$site: Hibernate 7 has " +
                            "no such setting, and false was the default")
            return
        }
        // Emitted with no attributes; when emit returns null, nothing is written.
        emit(descriptor, visible)?.visitEnd()
    }
}
