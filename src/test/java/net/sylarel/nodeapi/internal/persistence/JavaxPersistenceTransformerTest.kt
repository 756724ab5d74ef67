/*
 * Checks that JavaxPersistenceTransformer rewrites entity classes annotated with javax.persistence
 * and older Hibernate types into jakarta and Hibernate 7 form, and that it rejects types it cannot
 * map. Each test transforms a class, reads the resulting bytes back with ASM and compares the
 * annotations with an expected list, in order.
 */
package net.sylarel.nodeapi.internal.persistence

import org.hibernate.annotations.*
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.objectweb.asm.*
import org.objectweb.asm.Opcodes.ASM9
import java.util.UUID
import javax.persistence.Entity
import org.hibernate.annotations.Type

@Entity
@DynamicUpdate
@DynamicInsert(false)
open class Parent {
    @Type(type = "yes_no")
    var active: Boolean = false
}

@javax.persistence.Table(name = "child")
class Child : Parent() {
    @Type(type = "text")
    var notes: String = ""
    @Type(type = "string")
    var name: String = ""
    @Type(type = "uuid-binary")
    var key: UUID? = null
}

class WrongMember(@field:Type(type = "string") val count: Int)

class UnknownType(@field:Type(type = "org.example.MyType") val value: String)

class JavaxPersistenceTransformerTest {
    /**
     * Lists class and field annotations as "<site> <descriptor>", each followed by "name=value"
     * for its simple values. Kotlin and JetBrains annotations get a null visitor, so they are
     * skipped along with their values. Array and nested values are never recorded.
     */
    private fun annotations(classFile: ByteArray) = mutableListOf<String>().also { found ->
        fun collect(site: String, descriptor: String) = if ("kotlin" in descriptor || "jetbrains" in descriptor) null else object : AnnotationVisitor(ASM9) {
            // Running in init puts the header in the list before ASM hands over any of the
            // annotation's values.
            init { found += "$site $descriptor" }
            override fun visit(name: String, value: Any?) { found += "$name=$value" }
        }
        ClassReader(classFile).accept(object : ClassVisitor(ASM9) {
            override fun visitAnnotation(descriptor: String, visible: Boolean) = collect("class", descriptor)
            override fun visitField(access: Int, name: String, descriptor: String, signature: String?, value: Any?) = object : FieldVisitor(ASM9) {
                override fun visitAnnotation(annotation: String, visible: Boolean) = collect(name, annotation)
            }
        }, 0)
    }

    @Test
    fun `a class and its superclass come out on jakarta and Hibernate 7`() {
        // The result is a map keyed by class name, and it also holds Parent, so the superclass is
        // converted along with Child.
        val classes = JavaxPersistenceTransformer.transform(Child::class.java)
        // The string-typed name field is expected to come out with no annotation at all.
        assertEquals(listOf("class Ljakarta/persistence/Table;", "name=child", "notes Lorg/hibernate/annotations/JdbcTypeCode;", "value=-1",
                "key Lorg/hibernate/annotations/JdbcTypeCode;", "value=-2"), annotations(classes.getValue(Child::class.java.name)))
        // DynamicInsert(false) is expected to be dropped, and yes_no is expected to become a
        // YesNoConverter Convert together with a JdbcTypeCode.
        assertEquals(listOf("class Ljakarta/persistence/Entity;", "class Lorg/hibernate/annotations/DynamicUpdate;", "active Ljakarta/persistence/Convert;",
                "converter=Lorg/hibernate/type/YesNoConverter;", "active Lorg/hibernate/annotations/JdbcTypeCode;", "value=1"), annotations(classes.getValue(Parent::class.java.name)))
    }

    @Test
    fun `a type with no equivalent refuses the class`() {
        assertThrows<JavaxPersistenceConversionError> { JavaxPersistenceTransformer.transform(WrongMember::class.java) }
        assertThrows<JavaxPersistenceConversionError> { JavaxPersistenceTransformer.transform(UnknownType::class.java) }
    }
}
