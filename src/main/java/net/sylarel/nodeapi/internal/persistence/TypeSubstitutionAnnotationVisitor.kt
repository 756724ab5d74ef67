package net.sylarel.nodeapi.internal.persistence

import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.HibernateAnnotationRewriter
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.converterJdbcTypeCodes
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.convertedHibernate5Types
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.hibernate5BasicTypes
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.hibernate5BasicTypesByName
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.logger
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.substitutedHibernate5Types
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.Opcodes.ASM9
import org.objectweb.asm.Type

/**
 * Replaces Hibernate 5's `org.hibernate.annotations.Type` by its Hibernate 7 equivalent, chosen by
 * the `type` name it carries:
 *
 * * a name in [substitutedHibernate5Types] becomes `@JdbcTypeCode`;
 * * a name in [convertedHibernate5Types] becomes `@Convert`;
 * * a basic type in [hibernate5BasicTypesByName] is converted or dropped, but only on a member of a
 *   type it was the default mapping for.
 *
 * Anything else fails the conversion of the class.
 */
internal class TypeSubstitutionAnnotationVisitor(
        private val site: String,
        private val rewriter: HibernateAnnotationRewriter,
        private val emit: (String, Boolean) -> AnnotationVisitor?,
        private val memberDescriptor: String?
) : AnnotationVisitor(ASM9) {
    private var typeName: String? = null

    override fun visit(name: String?, value: Any?) {
        // A `type` that is not a String leaves the name null, so visitEnd refuses the class.
        if (name == "type") typeName = value as? String
    }

    override fun visitEnd() {
        val name = typeName ?: refuse("the Hibernate annotation @Type on $site without a type name, " +
                "which the node cannot substitute")

        // The first matching table wins, so a name listed in several is substituted before it is
        // converted. The helpers emit the annotations, and the returned string is used only for
        // logging.
        val replacement = when {
            name in substitutedHibernate5Types -> jdbcTypeCode(substitutedHibernate5Types.getValue(name))

            name in convertedHibernate5Types -> convert(convertedHibernate5Types.getValue(name))

            name in hibernate5BasicTypesByName -> basicType(name)

            else -> {
                // These lists only feed the error message.
                val substitutable = substitutedHibernate5Types.keys + convertedHibernate5Types.keys
                val basic = hibernate5BasicTypes.map { it.names.first() }
                refuse("the Hibernate 5 annotation @Type(type = \"$name\") on $site, which has no equivalent in " +
                        "Hibernate 7 that the node can substitute (it substitutes $substitutable, and converts " +
                        "or drops the basic types $basic on a member of their own type)")
            }
        }

        if (logger.isDebugEnabled) logger.debug(
                "Replaced @Type(type = \"$name\") on ${rewriter.className}.$site by $replacement")
    }

    /**
     * Fails the conversion of the class because it uses [what].
     */
    private fun refuse(what: String): Nothing = throw JavaxPersistenceConversionError(
            "The class ${rewriter.className} uses $what. The CorDapp that contains the class needs to be " +
                    "rebuilt for Corda 4.15 - see the \"Upgrading to Hibernate 7\" documentation.")

    /**
     * Applies `@JdbcTypeCode(code)` to the member and returns how the substitution is reported.
     */
    private fun jdbcTypeCode(code: Int): String {
        // The value is an Int, as `@JdbcTypeCode` holds a JDBC type code.
        emit("Lorg/hibernate/annotations/JdbcTypeCode;", true)?.apply { visit("value", code); visitEnd() }
        return "@JdbcTypeCode($code)"
    }

    /**
     * Applies `@Convert(converter = converter)`, plus `@JdbcTypeCode` for a converter listed in
     * [converterJdbcTypeCodes], and returns how the conversion is reported.
     */
    private fun convert(converter: String): String {
        // The name is dotted, and ASM's object type needs slashes, so "a.b.C" becomes "a/b/C".
        emit("Ljakarta/persistence/Convert;", true)?.apply {
            // A class value, as jakarta's `@Convert(converter=)` expects.
            visit("converter", Type.getObjectType(converter.replace('.', '/')))
            visitEnd()
        }
        // A converter missing from the table adds no @JdbcTypeCode, and the suffix is then empty.
        val code = converterJdbcTypeCodes[converter]
        val extra = code?.let { " ${jdbcTypeCode(it)}" } ?: ""
        return "@Convert($converter)$extra"
    }

    /**
     * Converts a basic type that Hibernate 5 names by a string, provided the member is of a type
     * for which that basic type was the default mapping; otherwise the conversion fails.
     */
    private fun basicType(name: String): String {
        val basicType = hibernate5BasicTypesByName.getValue(name)
        // A member whose descriptor is null fails this check too, and its type is reported as not
        // known.
        if (memberDescriptor !in basicType.defaultFor) {
            val memberType = memberDescriptor?.let { Type.getType(it).className } ?: "not known"
            refuse("the Hibernate 5 annotation @Type(type = \"$name\") on $site, whose type is $memberType; " +
                    "the node only converts it on a " +
                    basicType.defaultFor.joinToString(" or ") { Type.getType(it).className } +
                    ", for which it was the default mapping anyway, and Hibernate 7 has no @Type by name")
        }

        // A converter takes precedence over a JDBC type code. With neither, nothing is emitted, so
        // the @Type is simply removed.
        return basicType.converter?.let { convert(it) }
                ?: basicType.jdbcTypeCode?.let { jdbcTypeCode(it) }
                ?: "nothing: it was the default mapping of the member's type"
    }
}
