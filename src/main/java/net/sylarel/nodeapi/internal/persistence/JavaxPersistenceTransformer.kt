/*
 * Rewrites compiled entity classes with ASM. Every javax/persistence/ reference becomes
 * jakarta/persistence/ through a ClassRemapper placed after HibernateAnnotationRewriter, so the
 * rewriter still sees the original descriptors. Class, field and method annotations pass through
 * route. Hibernate @Type and DynamicInsert or DynamicUpdate go to dedicated visitors, and all
 * other annotations are emitted unchanged.
 */
package net.sylarel.nodeapi.internal.persistence

import org.objectweb.asm.*
import org.objectweb.asm.Opcodes.ASM9
import org.objectweb.asm.commons.*
import org.slf4j.*
import java.sql.Types

class JavaxPersistenceConversionError(message: String) : Exception(message)

object JavaxPersistenceTransformer {
    internal val logger: Logger = LoggerFactory.getLogger(JavaxPersistenceTransformer::class.java)

    private const val HIBERNATE_TYPE = "Lorg/hibernate/annotations/Type;"

    private val impliedTrueAnnotations = setOf(
            "Lorg/hibernate/annotations/DynamicInsert;",
            "Lorg/hibernate/annotations/DynamicUpdate;")

    /**
     * names holds Hibernate 5 type names; defaultFor holds JVM descriptors such as "Z" for boolean
     * or "J" for long.
     */
    internal class BasicType(val names: List<String>,
                             val defaultFor: Set<String>,
                             val converter: String? = null,
                             val jdbcTypeCode: Int? = null)

    internal val substitutedHibernate5Types = mapOf(
            "materialized_blob" to Types.BLOB,
            "materialized_clob" to Types.CLOB,
            "text" to Types.LONGVARCHAR,
            "uuid-char" to Types.CHAR)

    internal val convertedHibernate5Types = mapOf(
            "yes_no" to "org.hibernate.type.YesNoConverter",
            "true_false" to "org.hibernate.type.TrueFalseConverter",
            "numeric_boolean" to "org.hibernate.type.NumericBooleanConverter")

    internal val converterJdbcTypeCodes = mapOf(
            "org.hibernate.type.YesNoConverter" to Types.CHAR,
            "org.hibernate.type.TrueFalseConverter" to Types.CHAR)

    internal val hibernate5BasicTypes = listOf(
            BasicType(listOf("string"), setOf("Ljava/lang/String;")),
            BasicType(listOf("boolean"), setOf("Z", "Ljava/lang/Boolean;")),
            BasicType(listOf("integer", "int"), setOf("I", "Ljava/lang/Integer;")),
            BasicType(listOf("long"), setOf("J", "Ljava/lang/Long;")),
            BasicType(listOf("uuid-binary"), setOf("Ljava/util/UUID;"), jdbcTypeCode = Types.BINARY))

    /**
     * Flattens the aliases, so "int" and "integer" both map to the Integer entry; a name repeated
     * across entries would keep the last one.
     */
    internal val hibernate5BasicTypesByName = hibernate5BasicTypes.flatMap { type -> type.names.map { it to type } }.toMap()

    internal fun String.simpleName() = "@" + substringAfterLast('/').removeSuffix(";")

    private val jakartaRemapper = object : Remapper() {
        // "javax/persistence/Entity" becomes "jakarta/persistence/Entity"; other names pass
        // through unchanged.
        override fun map(internalName: String): String =
                if (internalName.startsWith("javax/persistence/")) "jakarta/" + internalName.removePrefix("javax/") else internalName
    }

    /** The class and each supertype that `hierarchy` yields for it, the JDK's own left out, rewritten, by class name. */
    fun transform(clazz: Class<*>): Map<String, ByteArray> = hierarchy(clazz)
            .filter { it.classLoader != null }
            .associate { type ->
                val file = type.classLoader.getResourceAsStream(type.name.replace('.', '/') + ".class")!!.use { it.readBytes() }
                // A missing .class resource throws on the !! above.
                type.name to transform(file)
            }

    fun transform(classFile: ByteArray): ByteArray {
        // Flags are 0 because only annotations change, so the max stack and frames read from the
        // input are written back as they are. A change to method code would need COMPUTE_FRAMES.
        val writer = ClassWriter(0)
        ClassReader(classFile).accept(HibernateAnnotationRewriter(writer), 0)
        return writer.toByteArray()
    }

    class HibernateAnnotationRewriter(next: ClassVisitor) : ClassVisitor(ASM9, ClassRemapper(next, jakartaRemapper)) {
        /**
         * Dotted class name, e.g. "com/x/Foo" becomes "com.x.Foo". It is empty until visit, which
         * ASM calls before any annotation.
         */
        var className: String = ""
            private set

        override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<out String>?) {
            className = name.replace('/', '.')
            super.visit(version, access, name, signature, superName, interfaces)
        }

        override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor? =
                route(descriptor, visible, "class", null) { d, v -> super.visitAnnotation(d, v) }

        override fun visitField(access: Int, name: String, descriptor: String, signature: String?, value: Any?): FieldVisitor? {
            // A null visitor means the field is dropped, so its annotations are not visited
            // either.
            val next = super.visitField(access, name, descriptor, signature, value) ?: return null
            return object : FieldVisitor(ASM9, next) {
                /**
                 * super here is this FieldVisitor, which forwards to the next visitor in the
                 * chain.
                 */
                override fun visitAnnotation(annotation: String, visible: Boolean): AnnotationVisitor? =
                        route(annotation, visible, name, descriptor) { d, v -> super.visitAnnotation(d, v) }
            }
        }

        override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?): MethodVisitor? {
            val next = super.visitMethod(access, name, descriptor, signature, exceptions) ?: return null
            return object : MethodVisitor(ASM9, next) {
                /**
                 * The site is e.g. "getId()", and the return type stands in for the member type,
                 * e.g. "Ljava/lang/Long;" from "()Ljava/lang/Long;".
                 */
                override fun visitAnnotation(annotation: String, visible: Boolean): AnnotationVisitor? =
                        route(annotation, visible, "$name()", Type.getReturnType(descriptor).descriptor) { d, v -> super.visitAnnotation(d, v) }
            }
        }

        /**
         * site says where the annotation sits ("class", a field name or "name()").
         * memberDescriptor gives its type and is null on classes. emit writes to the next visitor
         * at that site.
         */
        private fun route(descriptor: String, visible: Boolean, site: String, memberDescriptor: String?,
                          emit: (String, Boolean) -> AnnotationVisitor?): AnnotationVisitor? = when (descriptor) {
            HIBERNATE_TYPE -> TypeSubstitutionAnnotationVisitor(site, this, emit, memberDescriptor)
            in impliedTrueAnnotations -> ImpliedTrueAnnotationVisitor(emit, descriptor, visible, this, site)
            else -> emit(descriptor, visible)
        }
    }
}
