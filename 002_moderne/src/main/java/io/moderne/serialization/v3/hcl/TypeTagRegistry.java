/*
 * Builds two fixed lookup tables once, during class initialization, that turn either a marker's
 * runtime class or a legacy 32-bit hash into the same small integer tag. The static block fills
 * the class table by probing each fully qualified name with loadClass and registering only the
 * names that resolve. It then fills the hash table unconditionally, with one put per tag.
 * tagForClass and tagForHash only read these tables, and both answer -1 for anything unregistered.
 * The hash table does not depend on the classpath, so a hash can resolve to a tag whose class is
 * absent, and the two lookups need not agree.
 */
package io.moderne.serialization.v3.hcl;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of compact type tag ids.
 *
 * <ul>
 *   <li>{@code tagsByClass}: marker class to tag id. Classes that cannot be
 *       loaded are left out.</li>
 *   <li>{@code tagsByHash}: legacy 32-bit type-token hash to tag id.</li>
 * </ul>
 */
public final class TypeTagRegistry {

    /**
     * Keyed by Class identity, so a subclass, or a class with the same name from a different class
     * loader, does not match a registered entry. It is written only inside the static block below.
     * Its values run from 5 to 1000000, which leaves -1 free as the not-found answer.
     */
    private static final Map<Class<?>, Integer> tagsByClass = new HashMap<>();
    /**
     * Declared final with no initializer, so Java requires exactly one assignment in the static
     * block; that assignment is made inline in the first put of the hash section. Values are the
     * same tag ids used in tagsByClass, and a repeated key would keep only its last put.
     */
    private static final Map<Integer, Integer> tagsByHash;

    static {
        // Classes absent from the classpath are skipped.
        Class<?> cls;
        // Each probe assigns the loaded class to cls and tests it in the same expression, so a
        // name that loadClass cannot find yields null and its put is skipped. Worked example: if
        // this name resolves, tagForClass of that class returns 5. If it does not, the map simply
        // lacks the entry and tagForClass returns -1, while tagForHash(-216017297) still returns 5
        // from the hash table.
        if ((cls = loadClass("org.dorlerio.ParseExceptionResult")) != null) tagsByClass.put(cls, 5);
        if ((cls = loadClass("org.dorlerio.ParseWarning")) != null) tagsByClass.put(cls, 6);
        if ((cls = loadClass("org.dorlerio.marker.AlreadyReplaced")) != null) tagsByClass.put(cls, 7);
        if ((cls = loadClass("org.dorlerio.marker.BuildMetadata")) != null) tagsByClass.put(cls, 8);
        if ((cls = loadClass("org.dorlerio.marker.BuildTool")) != null) tagsByClass.put(cls, 9);
        if ((cls = loadClass("org.dorlerio.marker.BuildToolFailure")) != null) tagsByClass.put(cls, 10);
        if ((cls = loadClass("org.dorlerio.marker.CommitMessage")) != null) tagsByClass.put(cls, 11);
        if ((cls = loadClass("org.dorlerio.marker.Generated")) != null) tagsByClass.put(cls, 12);
        if ((cls = loadClass("org.dorlerio.marker.GitTreeEntry")) != null) tagsByClass.put(cls, 13);
        // Names containing $ are binary names of nested classes, which is the form Class.forName
        // expects; written with a dot instead, the name would not load and the entry would be
        // dropped without any error.
        if ((cls = loadClass("org.dorlerio.marker.Markup$Debug")) != null) tagsByClass.put(cls, 14);
        if ((cls = loadClass("org.dorlerio.marker.Markup$Error")) != null) tagsByClass.put(cls, 15);
        if ((cls = loadClass("org.dorlerio.marker.Markup$Info")) != null) tagsByClass.put(cls, 16);
        if ((cls = loadClass("org.dorlerio.marker.Markup$Warn")) != null) tagsByClass.put(cls, 17);
        if ((cls = loadClass("org.dorlerio.marker.OutdatedSerializer")) != null) tagsByClass.put(cls, 18);
        if ((cls = loadClass("org.dorlerio.marker.SearchResult")) != null) tagsByClass.put(cls, 19);
        if ((cls = loadClass("org.dorlerio.marker.ci.BitbucketBuildEnvironment")) != null) tagsByClass.put(cls, 20);
        if ((cls = loadClass("org.dorlerio.marker.ci.CircleCiBuildEnvironment")) != null) tagsByClass.put(cls, 21);
        if ((cls = loadClass("org.dorlerio.marker.ci.CustomBuildEnvironment")) != null) tagsByClass.put(cls, 22);
        if ((cls = loadClass("org.dorlerio.marker.ci.DroneBuildEnvironment")) != null) tagsByClass.put(cls, 23);
        if ((cls = loadClass("org.dorlerio.marker.ci.GithubActionsBuildEnvironment")) != null) tagsByClass.put(cls, 24);
        if ((cls = loadClass("org.dorlerio.marker.ci.GitlabBuildEnvironment")) != null) tagsByClass.put(cls, 25);
        if ((cls = loadClass("org.dorlerio.marker.ci.JenkinsBuildEnvironment")) != null) tagsByClass.put(cls, 26);
        if ((cls = loadClass("org.dorlerio.marker.ci.TeamcityBuildEnvironment")) != null) tagsByClass.put(cls, 27);
        if ((cls = loadClass("org.dorlerio.marker.ci.TravisBuildEnvironment")) != null) tagsByClass.put(cls, 28);
        // Tag ids are not contiguous: after 28 the next id is 1105, and later groups start at
        // 2478, 4111, 6021 and so on. No arithmetic over the id values can be assumed; only exact
        // map lookups are meaningful.
        if ((cls = loadClass("org.dorlerio.java.internal.template.TemplateParameter")) != null) tagsByClass.put(cls, 1105);
        if ((cls = loadClass("org.dorlerio.java.marker.CompactConstructor")) != null) tagsByClass.put(cls, 1106);
        if ((cls = loadClass("org.dorlerio.java.marker.CompactSourceFile")) != null) tagsByClass.put(cls, 1107);
        if ((cls = loadClass("org.dorlerio.java.marker.ImplicitReturn")) != null) tagsByClass.put(cls, 1108);
        if ((cls = loadClass("org.dorlerio.java.marker.JavaSourceSet")) != null) tagsByClass.put(cls, 1109);
        if ((cls = loadClass("org.dorlerio.java.marker.JavaVersion")) != null) tagsByClass.put(cls, 1110);
        if ((cls = loadClass("org.dorlerio.java.marker.LeadingBrace")) != null) tagsByClass.put(cls, 1111);
        if ((cls = loadClass("org.dorlerio.java.marker.LineComment")) != null) tagsByClass.put(cls, 1112);
        if ((cls = loadClass("org.dorlerio.java.marker.OmitBraces")) != null) tagsByClass.put(cls, 1113);
        if ((cls = loadClass("org.dorlerio.java.marker.OmitParentheses")) != null) tagsByClass.put(cls, 1114);
        if ((cls = loadClass("org.dorlerio.java.marker.Quoted")) != null) tagsByClass.put(cls, 1115);
        if ((cls = loadClass("org.dorlerio.java.marker.Semicolon")) != null) tagsByClass.put(cls, 1116);
        if ((cls = loadClass("org.dorlerio.java.search.UsesMethod$MethodMatch")) != null) tagsByClass.put(cls, 1117);
        if ((cls = loadClass("org.dorlerio.java.style.IntelliJ")) != null) tagsByClass.put(cls, 1118);
        // Names under a marker package and a markers package share simple names but get distinct
        // ids, 2478 to 2480 versus 2481 to 2483. Each class that loads is registered on its own,
        // so entries from both sets can be present at once.
        if ((cls = loadClass("org.dorlerio.cobol.marker.CopiedStatement")) != null) tagsByClass.put(cls, 2478);
        if ((cls = loadClass("org.dorlerio.cobol.marker.CopiedWord")) != null) tagsByClass.put(cls, 2479);
        if ((cls = loadClass("org.dorlerio.cobol.marker.MissingCopybook")) != null) tagsByClass.put(cls, 2480);
        if ((cls = loadClass("org.dorlerio.cobol.markers.CopiedStatement")) != null) tagsByClass.put(cls, 2481);
        if ((cls = loadClass("org.dorlerio.cobol.markers.CopiedWord")) != null) tagsByClass.put(cls, 2482);
        if ((cls = loadClass("org.dorlerio.cobol.markers.MissingCopybook")) != null) tagsByClass.put(cls, 2483);
        if ((cls = loadClass("org.dorlerio.csharp.marker.AnonymousMethod")) != null) tagsByClass.put(cls, 4111);
        if ((cls = loadClass("org.dorlerio.csharp.marker.AssemblyReferencesMarker")) != null) tagsByClass.put(cls, 4112);
        if ((cls = loadClass("org.dorlerio.csharp.marker.ConditionalBranchMarker")) != null) tagsByClass.put(cls, 4113);
        if ((cls = loadClass("org.dorlerio.csharp.marker.DirectiveBoundaryMarker")) != null) tagsByClass.put(cls, 4114);
        if ((cls = loadClass("org.dorlerio.csharp.marker.DotNetProject")) != null) tagsByClass.put(cls, 4115);
        if ((cls = loadClass("org.dorlerio.csharp.marker.ExpressionBodied")) != null) tagsByClass.put(cls, 4116);
        if ((cls = loadClass("org.dorlerio.csharp.marker.Implicit")) != null) tagsByClass.put(cls, 4117);
        if ((cls = loadClass("org.dorlerio.csharp.marker.ImplicitTypeParameters")) != null) tagsByClass.put(cls, 4118);
        if ((cls = loadClass("org.dorlerio.csharp.marker.MultiDimensionContinuation")) != null) tagsByClass.put(cls, 4119);
        if ((cls = loadClass("org.dorlerio.csharp.marker.OmitBraces")) != null) tagsByClass.put(cls, 4120);
        if ((cls = loadClass("org.dorlerio.csharp.marker.PatternCombinator")) != null) tagsByClass.put(cls, 4121);
        if ((cls = loadClass("org.dorlerio.csharp.marker.PointerMemberAccess")) != null) tagsByClass.put(cls, 4122);
        if ((cls = loadClass("org.dorlerio.csharp.marker.PrimaryConstructor")) != null) tagsByClass.put(cls, 4123);
        if ((cls = loadClass("org.dorlerio.csharp.marker.RecordClass")) != null) tagsByClass.put(cls, 4124);
        if ((cls = loadClass("org.dorlerio.csharp.marker.SingleExpressionBlock")) != null) tagsByClass.put(cls, 4125);
        if ((cls = loadClass("org.dorlerio.csharp.marker.Struct")) != null) tagsByClass.put(cls, 4126);
        if ((cls = loadClass("org.dorlerio.csharp.marker.WhereClauseOrder")) != null) tagsByClass.put(cls, 4127);
        if ((cls = loadClass("org.dorlerio.csharp.style.CSharpFormatStyle")) != null) tagsByClass.put(cls, 4128);
        if ((cls = loadClass("org.dorlerio.csharp.tree.Cs$AnonymousMethod")) != null) tagsByClass.put(cls, 4129);
        if ((cls = loadClass("org.dorlerio.csharp.tree.Cs$ConditionalBranchMarker")) != null) tagsByClass.put(cls, 4130);
        if ((cls = loadClass("org.dorlerio.csharp.tree.Cs$DelegateInvocation")) != null) tagsByClass.put(cls, 4131);
        if ((cls = loadClass("org.dorlerio.csharp.tree.Cs$DirectiveBoundaryMarker")) != null) tagsByClass.put(cls, 4132);
        if ((cls = loadClass("org.dorlerio.csharp.tree.Cs$ExpressionBodied")) != null) tagsByClass.put(cls, 4133);
        if ((cls = loadClass("org.dorlerio.csharp.tree.Cs$Implicit")) != null) tagsByClass.put(cls, 4134);
        if ((cls = loadClass("org.dorlerio.csharp.tree.Cs$MultiDimensionalArray")) != null) tagsByClass.put(cls, 4135);
        if ((cls = loadClass("org.dorlerio.csharp.tree.Cs$NullCoalescing")) != null) tagsByClass.put(cls, 4136);
        if ((cls = loadClass("org.dorlerio.csharp.tree.Cs$PrimaryConstructor")) != null) tagsByClass.put(cls, 4137);
        if ((cls = loadClass("org.dorlerio.csharp.tree.Cs$RecordClass")) != null) tagsByClass.put(cls, 4138);
        if ((cls = loadClass("org.dorlerio.csharp.tree.Cs$Struct")) != null) tagsByClass.put(cls, 4139);
        // Within each group the ids are consecutive in listing order, here 6021 through 6027.
        // Renumbering one name changes the tag that class maps to, and the hash put carrying the
        // old value would then point at a different tag than the class does.
        if ((cls = loadClass("org.dorlerio.golang.marker.ConstDecl")) != null) tagsByClass.put(cls, 6021);
        if ((cls = loadClass("org.dorlerio.golang.marker.GroupedSpec")) != null) tagsByClass.put(cls, 6022);
        if ((cls = loadClass("org.dorlerio.golang.marker.InterfaceMethod")) != null) tagsByClass.put(cls, 6023);
        if ((cls = loadClass("org.dorlerio.golang.marker.SelectStmt")) != null) tagsByClass.put(cls, 6024);
        if ((cls = loadClass("org.dorlerio.golang.marker.ShortVarDecl")) != null) tagsByClass.put(cls, 6025);
        if ((cls = loadClass("org.dorlerio.golang.marker.TypeSwitchGuard")) != null) tagsByClass.put(cls, 6026);
        if ((cls = loadClass("org.dorlerio.golang.marker.VarKeyword")) != null) tagsByClass.put(cls, 6027);
        if ((cls = loadClass("org.dorlerio.groovy.marker.AsStyleTypeCast")) != null) tagsByClass.put(cls, 7011);
        if ((cls = loadClass("org.dorlerio.groovy.marker.Elvis")) != null) tagsByClass.put(cls, 7012);
        if ((cls = loadClass("org.dorlerio.groovy.marker.ImplicitDot")) != null) tagsByClass.put(cls, 7013);
        if ((cls = loadClass("org.dorlerio.groovy.marker.ImplicitReturn")) != null) tagsByClass.put(cls, 7014);
        if ((cls = loadClass("org.dorlerio.groovy.marker.InStyleForEachLoop")) != null) tagsByClass.put(cls, 7015);
        if ((cls = loadClass("org.dorlerio.groovy.marker.LambdaStyle")) != null) tagsByClass.put(cls, 7016);
        if ((cls = loadClass("org.dorlerio.groovy.marker.MethodPointer")) != null) tagsByClass.put(cls, 7017);
        if ((cls = loadClass("org.dorlerio.groovy.marker.NullSafe")) != null) tagsByClass.put(cls, 7018);
        if ((cls = loadClass("org.dorlerio.groovy.marker.OmitParentheses")) != null) tagsByClass.put(cls, 7019);
        if ((cls = loadClass("org.dorlerio.groovy.marker.Semicolon")) != null) tagsByClass.put(cls, 7020);
        if ((cls = loadClass("org.dorlerio.groovy.marker.StarDot")) != null) tagsByClass.put(cls, 7021);
        if ((cls = loadClass("org.dorlerio.javascript.marker.Braces")) != null) tagsByClass.put(cls, 9068);
        if ((cls = loadClass("org.dorlerio.javascript.marker.Comma")) != null) tagsByClass.put(cls, 9069);
        if ((cls = loadClass("org.dorlerio.javascript.marker.Keyword")) != null) tagsByClass.put(cls, 9070);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.AnnotationConstructor")) != null) tagsByClass.put(cls, 12028);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.AnonymousFunction")) != null) tagsByClass.put(cls, 12029);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.By")) != null) tagsByClass.put(cls, 12030);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.Elvis")) != null) tagsByClass.put(cls, 12031);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.ExplicitInlineConstructor")) != null) tagsByClass.put(cls, 12032);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.Extension")) != null) tagsByClass.put(cls, 12033);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.GenericType")) != null) tagsByClass.put(cls, 12034);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.Implicit")) != null) tagsByClass.put(cls, 12035);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.IndexedAccess")) != null) tagsByClass.put(cls, 12036);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.Infix")) != null) tagsByClass.put(cls, 12037);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.IsNullSafe")) != null) tagsByClass.put(cls, 12038);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.KObject")) != null) tagsByClass.put(cls, 12039);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.LogicalComma")) != null) tagsByClass.put(cls, 12040);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.Modifier")) != null) tagsByClass.put(cls, 12041);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.NotIs")) != null) tagsByClass.put(cls, 12042);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.OmitBraces")) != null) tagsByClass.put(cls, 12043);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.OmitEquals")) != null) tagsByClass.put(cls, 12044);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.PrimaryConstructor")) != null) tagsByClass.put(cls, 12045);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.ReceiverType")) != null) tagsByClass.put(cls, 12046);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.Reified")) != null) tagsByClass.put(cls, 12047);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.Semicolon")) != null) tagsByClass.put(cls, 12048);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.SingleExpressionBlock")) != null) tagsByClass.put(cls, 12049);
        if ((cls = loadClass("org.dorlerio.kotlin.marker.TrailingLambdaArgument")) != null) tagsByClass.put(cls, 12050);
        if ((cls = loadClass("org.dorlerio.kotlin.style.IntelliJ")) != null) tagsByClass.put(cls, 12051);
        if ((cls = loadClass("org.dorlerio.maven.marker.AlreadyIncremented")) != null) tagsByClass.put(cls, 13000);
        if ((cls = loadClass("org.dorlerio.protobuf.marker.ImplicitProto2Syntax")) != null) tagsByClass.put(cls, 15027);
        if ((cls = loadClass("org.dorlerio.python.marker.ExecSyntax")) != null) tagsByClass.put(cls, 16035);
        if ((cls = loadClass("org.dorlerio.python.marker.KeywordArguments")) != null) tagsByClass.put(cls, 16036);
        if ((cls = loadClass("org.dorlerio.python.marker.KeywordOnlyArguments")) != null) tagsByClass.put(cls, 16037);
        if ((cls = loadClass("org.dorlerio.python.marker.PrintSyntax")) != null) tagsByClass.put(cls, 16038);
        if ((cls = loadClass("org.dorlerio.python.marker.Quoted")) != null) tagsByClass.put(cls, 16039);
        if ((cls = loadClass("org.dorlerio.python.marker.SuppressNewline")) != null) tagsByClass.put(cls, 16040);
        if ((cls = loadClass("org.dorlerio.python.style.IntelliJ")) != null) tagsByClass.put(cls, 16041);
        // A group may hold a single name, as with 17000 here; the registry treats it the same as
        // any other probe.
        if ((cls = loadClass("org.dorlerio.rpc.RpcMarker")) != null) tagsByClass.put(cls, 17000);
        if ((cls = loadClass("org.dorlerio.toml.marker.ArrayTable")) != null) tagsByClass.put(cls, 18007);
        if ((cls = loadClass("org.dorlerio.toml.marker.InlineTable")) != null) tagsByClass.put(cls, 18008);
        if ((cls = loadClass("org.dorlerio.yaml.MultilineScalarChanged")) != null) tagsByClass.put(cls, 20012);
        if ((cls = loadClass("org.dorlerio.yaml.marker.OmitColon")) != null) tagsByClass.put(cls, 20013);
        if ((cls = loadClass("org.dorlerio.scala.marker.BlockArgument")) != null) tagsByClass.put(cls, 21006);
        if ((cls = loadClass("org.dorlerio.scala.marker.Curried")) != null) tagsByClass.put(cls, 21007);
        if ((cls = loadClass("org.dorlerio.scala.marker.FunctionApplication")) != null) tagsByClass.put(cls, 21008);
        if ((cls = loadClass("org.dorlerio.scala.marker.Implicit")) != null) tagsByClass.put(cls, 21009);
        if ((cls = loadClass("org.dorlerio.scala.marker.IndentedBlock")) != null) tagsByClass.put(cls, 21010);
        if ((cls = loadClass("org.dorlerio.scala.marker.InfixNotation")) != null) tagsByClass.put(cls, 21011);
        if ((cls = loadClass("org.dorlerio.scala.marker.LambdaParameter")) != null) tagsByClass.put(cls, 21012);
        if ((cls = loadClass("org.dorlerio.scala.marker.OmitBraces")) != null) tagsByClass.put(cls, 21013);
        if ((cls = loadClass("org.dorlerio.scala.marker.PackageObject")) != null) tagsByClass.put(cls, 21014);
        if ((cls = loadClass("org.dorlerio.scala.marker.PartialFunctionLiteral")) != null) tagsByClass.put(cls, 21015);
        if ((cls = loadClass("org.dorlerio.scala.marker.RightAssociative")) != null) tagsByClass.put(cls, 21016);
        if ((cls = loadClass("org.dorlerio.scala.marker.SObject")) != null) tagsByClass.put(cls, 21017);
        if ((cls = loadClass("org.dorlerio.scala.marker.ScalaForLoop")) != null) tagsByClass.put(cls, 21018);
        if ((cls = loadClass("org.dorlerio.scala.marker.Semicolon")) != null) tagsByClass.put(cls, 21019);
        if ((cls = loadClass("org.dorlerio.scala.marker.TypeAscription")) != null) tagsByClass.put(cls, 21020);
        if ((cls = loadClass("org.dorlerio.scala.marker.TypeProjection")) != null) tagsByClass.put(cls, 21021);
        if ((cls = loadClass("org.dorlerio.scala.marker.UnderscorePlaceholderLambda")) != null) tagsByClass.put(cls, 21022);
        // The highest id, 1000000, is registered last. Insertion order has no effect on HashMap
        // lookups, so entries can be reordered freely as long as each name keeps its id.
        if ((cls = loadClass("org.dorlerio.marker.RecipesThatMadeChanges")) != null) tagsByClass.put(cls, 1000000);

        (tagsByHash = new HashMap<>()).put(-216017297, 5);
        // From here the hash table is filled without any classpath check, covering the same 150
        // tag values as the 150 class probes above. Because every hash is a literal, a lookup by
        // hash never depends on which classes were loadable.
        tagsByHash.put(1215531967, 6);
        tagsByHash.put(1318286730, 7);
        tagsByHash.put(-525026017, 8);
        tagsByHash.put(-1307827320, 9);
        tagsByHash.put(1135287522, 10);
        tagsByHash.put(-1822140366, 11);
        tagsByHash.put(380108785, 12);
        tagsByHash.put(1968495136, 13);
        tagsByHash.put(1953946389, 14);
        tagsByHash.put(1955272394, 15);
        tagsByHash.put(755924908, 16);
        tagsByHash.put(756329860, 17);
        tagsByHash.put(1190522744, 18);
        tagsByHash.put(646029891, 19);
        tagsByHash.put(-138198862, 20);
        tagsByHash.put(2070151909, 21);
        tagsByHash.put(-696137344, 22);
        tagsByHash.put(1733541779, 23);
        tagsByHash.put(-1412561387, 24);
        tagsByHash.put(-1670049142, 25);
        tagsByHash.put(-1585947727, 26);
        tagsByHash.put(1515418327, 27);
        tagsByHash.put(974906796, 28);
        // The values follow the class section group by group; 1105 here is the same value given to
        // the first probe of the 1105 group. The only link between a hash and a class is this
        // shared tag value, since neither map refers to the other.
        tagsByHash.put(-547118858, 1105);
        tagsByHash.put(301475605, 1106);
        tagsByHash.put(334572988, 1107);
        tagsByHash.put(232910003, 1108);
        tagsByHash.put(1394428231, 1109);
        tagsByHash.put(-1888746536, 1110);
        tagsByHash.put(-265547893, 1111);
        tagsByHash.put(2090008397, 1112);
        tagsByHash.put(-2071282233, 1113);
        tagsByHash.put(282911507, 1114);
        tagsByHash.put(-1080187738, 1115);
        tagsByHash.put(-1209397069, 1116);
        tagsByHash.put(987104509, 1117);
        tagsByHash.put(-1943730198, 1118);
        tagsByHash.put(631539176, 2478);
        tagsByHash.put(-2002861327, 2479);
        tagsByHash.put(-435773887, 2480);
        tagsByHash.put(-1354507291, 2481);
        tagsByHash.put(-2087263532, 2482);
        tagsByHash.put(1873146942, 2483);
        tagsByHash.put(-1020511541, 4111);
        tagsByHash.put(-1385563029, 4112);
        tagsByHash.put(-1617485761, 4113);
        tagsByHash.put(-1571741360, 4114);
        tagsByHash.put(373795650, 4115);
        tagsByHash.put(-21927188, 4116);
        tagsByHash.put(1617155432, 4117);
        tagsByHash.put(243202124, 4118);
        tagsByHash.put(-1867643961, 4119);
        tagsByHash.put(516484172, 4120);
        tagsByHash.put(771327433, 4121);
        tagsByHash.put(-1826920424, 4122);
        tagsByHash.put(1533541467, 4123);
        tagsByHash.put(660290884, 4124);
        tagsByHash.put(293044426, 4125);
        tagsByHash.put(-139012072, 4126);
        tagsByHash.put(-9383877, 4127);
        tagsByHash.put(1025045061, 4128);
        tagsByHash.put(1980797177, 4129);
        tagsByHash.put(-804165523, 4130);
        tagsByHash.put(-1584553270, 4131);
        tagsByHash.put(-758421122, 4132);
        tagsByHash.put(-1470637442, 4133);
        tagsByHash.put(-122423558, 4134);
        tagsByHash.put(-993954516, 4135);
        tagsByHash.put(-2016433952, 4136);
        tagsByHash.put(892391277, 4137);
        tagsByHash.put(-62006670, 4138);
        tagsByHash.put(2120627754, 4139);
        tagsByHash.put(-969294341, 6021);
        tagsByHash.put(400150535, 6022);
        tagsByHash.put(-1051006904, 6023);
        tagsByHash.put(-1406583466, 6024);
        tagsByHash.put(880882247, 6025);
        tagsByHash.put(338318597, 6026);
        tagsByHash.put(1268338484, 6027);
        tagsByHash.put(-424006674, 7011);
        tagsByHash.put(1545952815, 7012);
        tagsByHash.put(-801126214, 7013);
        tagsByHash.put(1173911583, 7014);
        tagsByHash.put(1056444588, 7015);
        tagsByHash.put(1120234944, 7016);
        tagsByHash.put(1859991602, 7017);
        tagsByHash.put(-1835358754, 7018);
        tagsByHash.put(-610810585, 7019);
        tagsByHash.put(1487737287, 7020);
        tagsByHash.put(-648013779, 7021);
        tagsByHash.put(1846247273, 9068);
        tagsByHash.put(-2017807636, 9069);
        tagsByHash.put(447280192, 9070);
        // Keys are ordinary signed ints, so negative hashes such as -143560370 are valid keys;
        // tagForHash boxes its argument and matches by Integer equality.
        tagsByHash.put(-143560370, 12028);
        tagsByHash.put(-75208472, 12029);
        tagsByHash.put(-88097484, 12030);
        tagsByHash.put(-284627940, 12031);
        tagsByHash.put(-1427201456, 12032);
        tagsByHash.put(-1743050558, 12033);
        tagsByHash.put(1322729844, 12034);
        tagsByHash.put(-1985911550, 12035);
        tagsByHash.put(884393144, 12036);
        tagsByHash.put(-280889645, 12037);
        tagsByHash.put(909773019, 12038);
        tagsByHash.put(1531815117, 12039);
        tagsByHash.put(2005648617, 12040);
        tagsByHash.put(2118965748, 12041);
        tagsByHash.put(-276229792, 12042);
        tagsByHash.put(-287244954, 12043);
        tagsByHash.put(-201686907, 12044);
        tagsByHash.put(768758645, 12045);
        tagsByHash.put(1867603558, 12046);
        tagsByHash.put(-209403013, 12047);
        tagsByHash.put(-1844584140, 12048);
        tagsByHash.put(1449499504, 12049);
        tagsByHash.put(-393245891, 12050);
        tagsByHash.put(844432555, 12051);
        tagsByHash.put(1203554961, 13000);
        tagsByHash.put(-1535001607, 15027);
        tagsByHash.put(-890316084, 16035);
        tagsByHash.put(1564111461, 16036);
        tagsByHash.put(2083665049, 16037);
        tagsByHash.put(-1741408008, 16038);
        tagsByHash.put(-1667282848, 16039);
        tagsByHash.put(-2028333785, 16040);
        tagsByHash.put(1331157872, 16041);
        tagsByHash.put(-1552242144, 17000);
        tagsByHash.put(-954397077, 18007);
        tagsByHash.put(-1906742785, 18008);
        tagsByHash.put(1738529740, 20012);
        tagsByHash.put(-678897805, 20013);
        tagsByHash.put(1688816372, 21006);
        tagsByHash.put(670309216, 21007);
        tagsByHash.put(-1116048542, 21008);
        tagsByHash.put(-1696186597, 21009);
        tagsByHash.put(862693772, 21010);
        tagsByHash.put(-1147223684, 21011);
        tagsByHash.put(1822717356, 21012);
        tagsByHash.put(-1034439361, 21013);
        tagsByHash.put(-1982687313, 21014);
        tagsByHash.put(-279201620, 21015);
        tagsByHash.put(1753986251, 21016);
        tagsByHash.put(882539932, 21017);
        tagsByHash.put(705041693, 21018);
        tagsByHash.put(-1453045189, 21019);
        tagsByHash.put(1559594924, 21020);
        tagsByHash.put(1221617119, 21021);
        tagsByHash.put(-1977003382, 21022);
        // This last put completes the static block. The JVM finishes the whole static initializer
        // before another thread can run tagForClass or tagForHash, and those lookups then see both
        // tables fully populated.
        tagsByHash.put(-616790720, 1000000);
    }

    /**
     * Returns the class for a fully qualified binary name, or null when no such class is found.
     * Only ClassNotFoundException is caught, so any other error raised while linking or
     * initializing a found class escapes and fails initialization of this registry as a whole.
     * After that, later uses of the registry throw NoClassDefFoundError.
     */
    private static Class<?> loadClass(String name) {
        try {
            // The one-argument Class.forName resolves through the loader that defined this class
            // and also runs the target's static initialization. Each marker class that is found is
            // therefore initialized as part of initializing this registry.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // null is the only signal of absence the static block checks; returning it lets
            // registration of the remaining names continue past a missing class.
            return null;
        }
    }

    /**
     * Resolve the tag for a class, or {@code -1} when the class is not registered.
     */
    public static int tagForClass(Class<?> cls) {
        // A single map lookup serves both the unregistered case and a null argument: HashMap
        // accepts a null key, and none is ever stored here because each put is guarded by a
        // non-null check. Example: the class registered at 1110 returns 1110, and an unrelated
        // class such as String returns -1.
        Integer t;
        // The result is kept as an Integer and unboxed only after the null check, so a miss never
        // causes a NullPointerException.
        if ((t = tagsByClass.get(cls)) != null) return t;
        // -1 cannot be mistaken for a real tag, because every registered id is at least 5.
        return -1;
    }

    /**
     * Map a legacy 32-bit type-token hash to the tag. Returns {@code -1} for an
     * unmapped hash.
     */
    public static int tagForHash(int legacyTag) {
        // Same lookup pattern as tagForClass; the int argument is autoboxed to an Integer key and
        // matched by numeric value.
        Integer t;
        // Example: tagForHash(1203554961) returns 13000, whether or not the class probed for 13000
        // could be loaded.
        if ((t = tagsByHash.get(legacyTag)) != null) return t;
        // Any int that is not one of the literal keys from the static block yields -1.
        return -1;
    }
}
