/*
 * Decodes one serialized marker from a ByteReader, choosing the marker class by an integer tag and
 * reading that class's fields in a fixed order. readMarker first lets a hashed tag map to a
 * numeric one, then switches on the result. Most cases read a two-long UUID followed by strings,
 * zig-zag numbers, booleans, counted lists or enum ordinals, and pass them straight to the class
 * constructor. Type references are not stored inline; they are indices resolved through the
 * TypeTable given at construction. Only the fallback tag and unknown tags use payloadSize, and an
 * unknown tag is skipped and yields null.
 */
package io.moderne.serialization.v3.hcl;

import io.moderne.serialization.v3.ByteReader;
import io.moderne.serialization.v3.FallbackMarkerWriter;
import io.moderne.serialization.v3.MarkerSerializer;
import io.moderne.serialization.v3.MarkerTable;
import io.moderne.serialization.v3.TypeTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ParseExceptionResult;
import org.dorlerio.ParseWarning;
import org.dorlerio.cobol.marker.CopiedStatement;
import org.dorlerio.cobol.marker.CopiedWord;
import org.dorlerio.cobol.marker.MissingCopybook;
import org.dorlerio.csharp.marker.AnonymousMethod;
import org.dorlerio.csharp.marker.AssemblyReferencesMarker;
import org.dorlerio.csharp.marker.ConditionalBranchMarker;
import org.dorlerio.csharp.marker.DirectiveBoundaryMarker;
import org.dorlerio.csharp.marker.DotNetProject;
import org.dorlerio.csharp.marker.ExpressionBodied;
import org.dorlerio.csharp.marker.Implicit;
import org.dorlerio.csharp.marker.ImplicitTypeParameters;
import org.dorlerio.csharp.marker.MultiDimensionContinuation;
import org.dorlerio.csharp.marker.PatternCombinator;
import org.dorlerio.csharp.marker.PointerMemberAccess;
import org.dorlerio.csharp.marker.PrimaryConstructor;
import org.dorlerio.csharp.marker.RecordClass;
import org.dorlerio.csharp.marker.SingleExpressionBlock;
import org.dorlerio.csharp.marker.Struct;
import org.dorlerio.csharp.marker.WhereClauseOrder;
import org.dorlerio.csharp.style.CSharpFormatStyle;
import org.dorlerio.csharp.tree.Cs;
import org.dorlerio.golang.marker.ConstDecl;
import org.dorlerio.golang.marker.GroupedSpec;
import org.dorlerio.golang.marker.InterfaceMethod;
import org.dorlerio.golang.marker.SelectStmt;
import org.dorlerio.golang.marker.ShortVarDecl;
import org.dorlerio.golang.marker.TypeSwitchGuard;
import org.dorlerio.golang.marker.VarKeyword;
import org.dorlerio.groovy.marker.AsStyleTypeCast;
import org.dorlerio.groovy.marker.Elvis;
import org.dorlerio.groovy.marker.ImplicitDot;
import org.dorlerio.groovy.marker.InStyleForEachLoop;
import org.dorlerio.groovy.marker.LambdaStyle;
import org.dorlerio.groovy.marker.MethodPointer;
import org.dorlerio.groovy.marker.NullSafe;
import org.dorlerio.groovy.marker.StarDot;
import org.dorlerio.java.internal.template.TemplateParameter;
import org.dorlerio.java.marker.CompactConstructor;
import org.dorlerio.java.marker.CompactSourceFile;
import org.dorlerio.java.marker.ImplicitReturn;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.marker.JavaVersion;
import org.dorlerio.java.marker.LeadingBrace;
import org.dorlerio.java.marker.LineComment;
import org.dorlerio.java.marker.OmitBraces;
import org.dorlerio.java.marker.OmitParentheses;
import org.dorlerio.java.marker.Quoted;
import org.dorlerio.java.marker.Semicolon;
import org.dorlerio.java.search.UsesMethod;
import org.dorlerio.java.style.IntelliJ;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.javascript.marker.Braces;
import org.dorlerio.javascript.marker.Comma;
import org.dorlerio.javascript.marker.Keyword;
import org.dorlerio.kotlin.marker.AnnotationConstructor;
import org.dorlerio.kotlin.marker.AnonymousFunction;
import org.dorlerio.kotlin.marker.By;
import org.dorlerio.kotlin.marker.ExplicitInlineConstructor;
import org.dorlerio.kotlin.marker.Extension;
import org.dorlerio.kotlin.marker.GenericType;
import org.dorlerio.kotlin.marker.IndexedAccess;
import org.dorlerio.kotlin.marker.Infix;
import org.dorlerio.kotlin.marker.IsNullSafe;
import org.dorlerio.kotlin.marker.KObject;
import org.dorlerio.kotlin.marker.LogicalComma;
import org.dorlerio.kotlin.marker.Modifier;
import org.dorlerio.kotlin.marker.NotIs;
import org.dorlerio.kotlin.marker.OmitEquals;
import org.dorlerio.kotlin.marker.ReceiverType;
import org.dorlerio.kotlin.marker.Reified;
import org.dorlerio.kotlin.marker.TrailingLambdaArgument;
import org.dorlerio.marker.AlreadyReplaced;
import org.dorlerio.marker.BuildMetadata;
import org.dorlerio.marker.BuildTool;
import org.dorlerio.marker.BuildToolFailure;
import org.dorlerio.marker.CommitMessage;
import org.dorlerio.marker.Generated;
import org.dorlerio.marker.GitTreeEntry;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.Markup;
import org.dorlerio.marker.OutdatedSerializer;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.marker.ci.BitbucketBuildEnvironment;
import org.dorlerio.marker.ci.CircleCiBuildEnvironment;
import org.dorlerio.marker.ci.CustomBuildEnvironment;
import org.dorlerio.marker.ci.DroneBuildEnvironment;
import org.dorlerio.marker.ci.GithubActionsBuildEnvironment;
import org.dorlerio.marker.ci.GitlabBuildEnvironment;
import org.dorlerio.marker.ci.JenkinsBuildEnvironment;
import org.dorlerio.marker.ci.TeamcityBuildEnvironment;
import org.dorlerio.marker.ci.TravisBuildEnvironment;
import org.dorlerio.maven.marker.AlreadyIncremented;
import org.dorlerio.protobuf.marker.ImplicitProto2Syntax;
import org.dorlerio.python.marker.ExecSyntax;
import org.dorlerio.python.marker.KeywordArguments;
import org.dorlerio.python.marker.KeywordOnlyArguments;
import org.dorlerio.python.marker.PrintSyntax;
import org.dorlerio.python.marker.SuppressNewline;
import org.dorlerio.rpc.RpcMarker;
import org.dorlerio.scala.marker.BlockArgument;
import org.dorlerio.scala.marker.Curried;
import org.dorlerio.scala.marker.FunctionApplication;
import org.dorlerio.scala.marker.IndentedBlock;
import org.dorlerio.scala.marker.InfixNotation;
import org.dorlerio.scala.marker.LambdaParameter;
import org.dorlerio.scala.marker.PackageObject;
import org.dorlerio.scala.marker.PartialFunctionLiteral;
import org.dorlerio.scala.marker.RightAssociative;
import org.dorlerio.scala.marker.SObject;
import org.dorlerio.scala.marker.ScalaForLoop;
import org.dorlerio.scala.marker.TypeAscription;
import org.dorlerio.scala.marker.TypeProjection;
import org.dorlerio.scala.marker.UnderscorePlaceholderLambda;
import org.dorlerio.toml.marker.ArrayTable;
import org.dorlerio.toml.marker.InlineTable;
import org.dorlerio.yaml.MultilineScalarChanged;
import org.dorlerio.yaml.marker.OmitColon;

/**
 * Holds only the two tables given to the constructor and keeps no per-call state. Everything a
 * marker needs, apart from type references, comes from the ByteReader passed to readMarker.
 */
public final class MarkerReader implements MarkerSerializer {
    /**
     * Maps the zig-zag int indices found in marker payloads to JavaType instances. Only tags 1105
     * and 1109 use it.
     */
    private final TypeTable typeTable;
    private final MarkerTable markerTable;

    /**
     * Stores both references as given, with no null check.
     */
    public MarkerReader(TypeTable typeTable, MarkerTable markerTable) {
        this.typeTable = typeTable;
        this.markerTable = markerTable;
    }

    /**
     * Reads the fields of one marker whose tag is passed in and leaves the reader just past them.
     * The typed cases consume exactly the fields they decode and ignore payloadSize, so the
     * writer's field list for a tag must match the reads below one to one. A missing or extra
     * field shifts every later read in the stream.
     */
    @Override
    public final @Nullable Marker readMarker(int markerTag, ByteReader reader, int payloadSize) {
        // Starts as the tag exactly as given. It is replaced below only when the hash lookup
        // returns a non-negative value.
        int tag = markerTag;
        // Declared without a value because it is assigned inside the if condition. A negative
        // result from tagForHash leaves tag unchanged.
        int hashedTag;
        // A tag given as a hash is mapped back to its numeric tag
        if ((hashedTag = TypeTagRegistry.tagForHash(markerTag)) >= 0) {
            // Example: if tagForHash returns 19 for the given tag, the switch below decodes a
            // SearchResult just as if 19 had been passed directly.
            tag = hashedTag;
        }
        // Cases are grouped in ranges by package: 5–28 the core and ci classes, 1105–1118 java,
        // 2478–2483 cobol, 4111–4139 csharp, 6021–6027 golang, 7011–7021 groovy, 9068–9070
        // javascript, 12028–12051 kotlin, 13000 maven, 15027 protobuf, 16035–16041 python, 17000
        // rpc, 18007–18008 toml, 20012–20013 yaml and 21006–21022 scala.
        switch (tag) {
            case 5: {
                // Java evaluates constructor arguments left to right, so the first long read is
                // the most significant half of the UUID and the second is the least significant
                // half. Most cases below open with this same two-long read.
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String parserType = reader.readString();
                String exceptionType = reader.readString();
                String message = reader.readString();
                String treeType = reader.readString();
                // All five values after the id are strings, with no flags or counts, so every
                // payload for this tag has the same number of fields.
                return new ParseExceptionResult(id, parserType, exceptionType, message, treeType);
            }
            case 6: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String message = reader.readString();
                // Only one string follows the id, with no count or flag.
                return new ParseWarning(id, message);
            }
            case 7: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Two strings follow the id, find before replace.
                String find = reader.readString();
                String replace = reader.readString();
                return new AlreadyReplaced(id, find, replace);
            }
            case 8: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // This count decides how many key/value pairs follow. A count of zero gives an
                // empty map and no further reads. A negative count makes the LinkedHashMap
                // constructor throw IllegalArgumentException before any pair is read.
                int metadataCount = reader.readZigZagInt();
                // LinkedHashMap keeps the pairs in the order they were read from the stream.
                Map<String, String> metadata = new LinkedHashMap<>(metadataCount);
                for (int index = 0; index < metadataCount; index++) {
                    // Arguments are evaluated left to right, so each pair is read key first, then
                    // value. Example: a count of 2 reads k1, v1, k2, v2. A repeated key replaces
                    // the earlier value but keeps its first position, so the map can end up
                    // smaller than the count.
                    metadata.put(reader.readString(), reader.readString());
                }
                return new BuildMetadata(id, metadata);
            }
            case 9: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // The enum is chosen by ordinal, so the writer's number and the declaration order
                // of BuildTool.Type must agree. Inserting or reordering constants changes what
                // existing data decodes to, and an ordinal outside values() throws
                // ArrayIndexOutOfBoundsException.
                BuildTool.Type type = BuildTool.Type.values()[reader.readZigZagInt()];
                String version = reader.readString();
                return new BuildTool(id, type, version);
            }
            case 10: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String type = reader.readString();
                String version = reader.readString();
                String command = reader.readString();
                // Boxed so that a missing exit code can be null, kept distinct from an exit code
                // of zero.
                Integer exitCode = null;
                // The optional exit code is preceded by a presence flag. When the flag is
                // false nothing further is read and exitCode stays null. The writer therefore has
                // to omit the number entirely rather than write a placeholder.
                if (reader.readFlag()) {
                    // Example: a true flag followed by the zig-zag value for 1 gives exitCode 1. A
                    // false flag gives null, and the next read belongs to whatever follows this
                    // marker.
                    exitCode = reader.readZigZagInt();
                }
                return new BuildToolFailure(id, type, version, command, exitCode);
            }
            case 11: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String recipeName = reader.readString();
                String message = reader.readString();
                return new CommitMessage(id, recipeName, message);
            }
            case 12: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Carries nothing but the id, so its payload is exactly the two longs.
                return new Generated(id);
            }
            case 13: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String objectId = reader.readString();
                // The object id is a string, followed by the file mode as a zig-zag int.
                int fileMode = reader.readZigZagInt();
                return new GitTreeEntry(id, objectId, fileMode);
            }
            case 14: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String message = reader.readString();
                String detail = reader.readString();
                // Tags 14–17 share one layout, message then detail. Only the tag decides which
                // Markup subclass is built.
                return new Markup.Debug(id, message, detail);
            }
            case 15: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String message = reader.readString();
                String detail = reader.readString();
                return new Markup.Error(id, message, detail);
            }
            case 16: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String message = reader.readString();
                String detail = reader.readString();
                return new Markup.Info(id, message, detail);
            }
            case 17: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String message = reader.readString();
                String detail = reader.readString();
                return new Markup.Warn(id, message, detail);
            }
            case 18: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String language = reader.readString();
                String minimumVersion = reader.readString();
                String actualVersion = reader.readString();
                // The two version strings are read minimum first, then actual. Both have the same
                // type, so a writer that reversed them would decode without error but with the
                // values swapped.
                return new OutdatedSerializer(id, language, minimumVersion, actualVersion);
            }
            case 19: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String description = reader.readString();
                return new SearchResult(id, description);
            }
            case 20: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Tags 20–28 read only strings after the id, each in the order of its
                // constructor's parameters. Because every field is a string, a writer that emits
                // them in another order still decodes without error, but with values in the wrong
                // fields.
                String httpOrigin = reader.readString();
                String branch = reader.readString();
                String sha = reader.readString();
                return new BitbucketBuildEnvironment(id, httpOrigin, branch, sha);
            }
            case 21: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String buildId = reader.readString();
                String buildUrl = reader.readString();
                String host = reader.readString();
                String job = reader.readString();
                String branch = reader.readString();
                String repositoryURL = reader.readString();
                String sha1 = reader.readString();
                String tag = reader.readString();
                // Eight strings follow the id. There is no count, so this case alone fixes how
                // many strings are read.
                return new CircleCiBuildEnvironment(id, buildId, buildUrl, host, job, branch, repositoryURL, sha1, tag);
            }
            case 22: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String cloneURL = reader.readString();
                String ref = reader.readString();
                String sha = reader.readString();
                return new CustomBuildEnvironment(id, cloneURL, ref, sha);
            }
            case 23: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String buildId = reader.readString();
                String host = reader.readString();
                String job = reader.readString();
                String branch = reader.readString();
                String tag = reader.readString();
                String remoteURL = reader.readString();
                String commitSha = reader.readString();
                // Here tag comes before the remote URL and commit. Each tag has its own order, and
                // no order is shared between cases.
                return new DroneBuildEnvironment(id, buildId, host, job, branch, tag, remoteURL, commitSha);
            }
            case 24: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String buildNumber = reader.readString();
                String buildId = reader.readString();
                String host = reader.readString();
                String job = reader.readString();
                String apiURL = reader.readString();
                String repository = reader.readString();
                String ghRef = reader.readString();
                String sha = reader.readString();
                String headRef = reader.readString();
                // Nine strings, with build number before build id. Tags 21 and 23 instead start
                // with build id.
                return new GithubActionsBuildEnvironment(id, buildNumber, buildId, host, job, apiURL, repository, ghRef, sha, headRef);
            }
            case 25: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String buildId = reader.readString();
                String buildUrl = reader.readString();
                String host = reader.readString();
                String job = reader.readString();
                String ciRepositoryUrl = reader.readString();
                String ciCommitRefName = reader.readString();
                String ciCommitSha = reader.readString();
                return new GitlabBuildEnvironment(id, buildId, buildUrl, host, job, ciRepositoryUrl, ciCommitRefName, ciCommitSha);
            }
            case 26: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String buildNumber = reader.readString();
                String buildId = reader.readString();
                String buildUrl = reader.readString();
                String host = reader.readString();
                String job = reader.readString();
                String localBranch = reader.readString();
                String branch = reader.readString();
                // localBranch is read before branch. Both are strings, so only their position
                // tells them apart.
                return new JenkinsBuildEnvironment(id, buildNumber, buildId, buildUrl, host, job, localBranch, branch);
            }
            case 27: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String projectName = reader.readString();
                String buildNumber = reader.readString();
                String buildUrl = reader.readString();
                String version = reader.readString();
                return new TeamcityBuildEnvironment(id, projectName, buildNumber, buildUrl, version);
            }
            case 28: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String buildNumber = reader.readString();
                String buildId = reader.readString();
                String buildUrl = reader.readString();
                String host = reader.readString();
                String job = reader.readString();
                String branch = reader.readString();
                String commit = reader.readString();
                String repoSlug = reader.readString();
                String tag = reader.readString();
                // Nine strings, ending with repoSlug and then tag.
                return new TravisBuildEnvironment(id, buildNumber, buildId, buildUrl, host, job, branch, commit, repoSlug, tag);
            }
            case 1105: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // The type is not stored inline. The zig-zag int is an index into typeTable, so it
                // only makes sense against the table passed to this reader.
                JavaType type = this.typeTable.getType(reader.readZigZagInt());
                String text = reader.readString();
                return new TemplateParameter(id, type, text);
            }
            case 1106: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Id-only marker. Cases 1106–1108 and 1111–1116 all have this same two-long
                // layout.
                return new CompactConstructor(id);
            }
            case 1107: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new CompactSourceFile(id);
            }
            case 1108: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new ImplicitReturn(id);
            }
            case 1109: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Layout: a name; a classpath count and that many type indices; a package count;
                // then, for each package, a key string, a list size and that many type indices.
                String sourceSetName = reader.readString();
                int classpathCount = reader.readZigZagInt();
                List<JavaType.FullyQualified> classpath = new ArrayList<>(classpathCount);
                for (int index = 0; index < classpathCount; index++) {
                    // Each entry is cast to JavaType.FullyQualified. An index that resolves to
                    // another kind of type throws ClassCastException here, while a null result
                    // passes the cast and is added as null.
                    classpath.add((JavaType.FullyQualified) this.typeTable.getType(reader.readZigZagInt()));
                }
                int classesByPackageCount = reader.readZigZagInt();
                // Example: a classpath count of 0 and one package holding two classes reads name,
                // 0, 1, key, 2, index, index.
                Map<String, List<JavaType.FullyQualified>> classesByPackage = new LinkedHashMap<>(classesByPackageCount);
                for (int index = 0; index < classesByPackageCount; index++) {
                    String key = reader.readString();
                    int listSize = reader.readZigZagInt();
                    List<JavaType.FullyQualified> classes = new ArrayList<>(listSize);
                    for (int listIndex = 0; listIndex < listSize; listIndex++) {
                        classes.add((JavaType.FullyQualified) this.typeTable.getType(reader.readZigZagInt()));
                    }
                    // A repeated package key replaces the earlier list. The classes read for the
                    // two entries are not merged.
                    classesByPackage.put(key, classes);
                }
                return new JavaSourceSet(id, sourceSetName, classpath, classesByPackage);
            }
            case 1110: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String createdBy = reader.readString();
                String vmVendor = reader.readString();
                String sourceCompatibility = reader.readString();
                String targetCompatibility = reader.readString();
                // Four strings follow the id. Source and target compatibility are read in that
                // order, and since both are strings they would swap silently if the writer
                // reversed them.
                return new JavaVersion(id, createdBy, vmVendor, sourceCompatibility, targetCompatibility);
            }
            case 1111: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new LeadingBrace(id);
            }
            case 1112: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new LineComment(id);
            }
            case 1113: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new OmitBraces(id);
            }
            case 1114: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new OmitParentheses(id);
            }
            case 1115: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Quoted(id);
            }
            case 1116: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Semicolon(id);
            }
            case 1117: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String signature = reader.readString();
                // One string follows the id, and it is passed to the constructor as read.
                return new UsesMethod.MethodMatch(id, signature);
            }
            case 1118: {
                // Reads no bytes, not even an id, and builds the style with its no-argument
                // constructor. The writer must emit an empty payload for this tag, because
                // payloadSize is not skipped here and any bytes would be left in the reader.
                return new IntelliJ();
            }
            case 2478: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String sourcePath = reader.readString();
                return new CopiedStatement(id, sourcePath);
            }
            case 2479: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String value = reader.readString();
                return new CopiedWord(id, value);
            }
            case 2480: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Ordinal lookup as in tag 9, so the writer's number must match the declaration
                // order of MissingCopybook.Status.
                MissingCopybook.Status status = MissingCopybook.Status.values()[reader.readZigZagInt()];
                return new MissingCopybook(id, status);
            }
            // Tags 2481–2483 mirror 2478–2480 field for field, but they build the classes from
            // org.dorlerio.cobol.markers. Those classes share simple names with the imported
            // cobol.marker ones. Both sets are decodable, and the fully qualified names keep them
            // apart.
            case 2481: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String sourcePath = reader.readString();
                return new org.dorlerio.cobol.markers.CopiedStatement(id, sourcePath);
            }
            case 2482: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String value = reader.readString();
                return new org.dorlerio.cobol.markers.CopiedWord(id, value);
            }
            case 2483: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // This Status is the enum nested in the cobol.markers class, so the ordinal is
                // resolved against that enum's constants, not the ones used at 2480.
                org.dorlerio.cobol.markers.MissingCopybook.Status status = org.dorlerio.cobol.markers.MissingCopybook.Status.values()[reader.readZigZagInt()];
                return new org.dorlerio.cobol.markers.MissingCopybook(id, status);
            }
            case 4111: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Id-only csharp.marker classes. Tags 4111, 4112 and 4116–4126 all share this
                // layout.
                return new AnonymousMethod(id);
            }
            case 4112: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new AssemblyReferencesMarker(id);
            }
            case 4113: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // A count followed by that many strings. A count of zero gives an empty list with
                // no further reads, and a negative count makes the ArrayList constructor throw
                // IllegalArgumentException.
                int definedSymbolsCount = reader.readZigZagInt();
                List<String> definedSymbols = new ArrayList<>(definedSymbolsCount);
                for (int index = 0; index < definedSymbolsCount; index++) {
                    definedSymbols.add(reader.readString());
                }
                return new ConditionalBranchMarker(id, definedSymbols);
            }
            case 4114: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                int directiveIndicesCount = reader.readZigZagInt();
                List<Integer> directiveIndices = new ArrayList<>(directiveIndicesCount);
                for (int index = 0; index < directiveIndicesCount; index++) {
                    // Each index is read as its own zig-zag int and autoboxed into the Integer
                    // list. Example: a count of 3 reads three ints after the count and nothing
                    // more.
                    directiveIndices.add(reader.readZigZagInt());
                }
                return new DirectiveBoundaryMarker(id, directiveIndices);
            }
            case 4115: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                String projectName = reader.readString();
                // The framework list sits between two strings. projectName comes before the count
                // and sdk after the last element, so the list length decides where
                // sdk is read from.
                int targetFrameworksCount = reader.readZigZagInt();
                List<String> targetFrameworks = new ArrayList<>(targetFrameworksCount);
                for (int index = 0; index < targetFrameworksCount; index++) {
                    targetFrameworks.add(reader.readString());
                }
                String sdk = reader.readString();
                return new DotNetProject(id, projectName, targetFrameworks, sdk);
            }
            case 4116: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new ExpressionBodied(id);
            }
            case 4117: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Implicit(id);
            }
            case 4118: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new ImplicitTypeParameters(id);
            }
            case 4119: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new MultiDimensionContinuation(id);
            }
            case 4120: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Written in full because OmitBraces is imported from the java marker package. The
                // same simple name also appears at 1113, 12043 and 21013, and each has its own
                // tag.
                return new org.dorlerio.csharp.marker.OmitBraces(id);
            }
            case 4121: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new PatternCombinator(id);
            }
            case 4122: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new PointerMemberAccess(id);
            }
            case 4123: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new PrimaryConstructor(id);
            }
            case 4124: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new RecordClass(id);
            }
            case 4125: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new SingleExpressionBlock(id);
            }
            case 4126: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Struct(id);
            }
            case 4127: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                int fromIndex = reader.readZigZagInt();
                // A single zig-zag int follows the id, and it is passed on as read, with no range
                // check here.
                return new WhereClauseOrder(id, fromIndex);
            }
            case 4128: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // The field order is: flags as a zig-zag long, three zig-zag ints and a string
                // in between, then two more ints. Only flags uses the long form. Reading it as
                // an int would consume a different encoding and shift everything after it.
                long flags = reader.readZigZagLong();
                int indentSize = reader.readZigZagInt();
                int tabSize = reader.readZigZagInt();
                String newLine = reader.readString();
                int labelPositioning = reader.readZigZagInt();
                int spacingAroundBinaryOperator = reader.readZigZagInt();
                return new CSharpFormatStyle(id, flags, indentSize, tabSize, newLine, labelPositioning, spacingAroundBinaryOperator);
            }
            // Tags 4129–4139 build the nested Cs classes. These are separate from the csharp.marker
            // classes at 4111–4127 even where the simple names match, and each has its own tag.
            case 4129: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Cs.AnonymousMethod(id);
            }
            case 4130: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                int definedSymbolsCount = reader.readZigZagInt();
                List<String> definedSymbols = new ArrayList<>(definedSymbolsCount);
                for (int index = 0; index < definedSymbolsCount; index++) {
                    definedSymbols.add(reader.readString());
                }
                // Same layout as 4113, a count and that many strings, but it builds the nested Cs
                // class.
                return new Cs.ConditionalBranchMarker(id, definedSymbols);
            }
            case 4131: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Id-only, like 4129 and 4133–4139.
                return new Cs.DelegateInvocation(id);
            }
            case 4132: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                int directiveIndicesCount = reader.readZigZagInt();
                List<Integer> directiveIndices = new ArrayList<>(directiveIndicesCount);
                for (int index = 0; index < directiveIndicesCount; index++) {
                    directiveIndices.add(reader.readZigZagInt());
                }
                // Same layout as 4114, a count and that many ints, but it builds the nested Cs
                // class.
                return new Cs.DirectiveBoundaryMarker(id, directiveIndices);
            }
            case 4133: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Cs.ExpressionBodied(id);
            }
            case 4134: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Cs.Implicit(id);
            }
            case 4135: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Cs.MultiDimensionalArray(id);
            }
            case 4136: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Cs.NullCoalescing(id);
            }
            case 4137: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Cs.PrimaryConstructor(id);
            }
            case 4138: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Cs.RecordClass(id);
            }
            case 4139: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Cs.Struct(id);
            }
            case 6021: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // The golang markers 6021–6027 carry only the id.
                return new ConstDecl(id);
            }
            case 6022: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new GroupedSpec(id);
            }
            case 6023: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new InterfaceMethod(id);
            }
            case 6024: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new SelectStmt(id);
            }
            case 6025: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new ShortVarDecl(id);
            }
            case 6026: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new TypeSwitchGuard(id);
            }
            case 6027: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new VarKeyword(id);
            }
            case 7011: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // The groovy markers in 7011–7021 carry only the id, except 7016, which adds two
                // booleans.
                return new AsStyleTypeCast(id);
            }
            case 7012: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Elvis(id);
            }
            case 7013: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new ImplicitDot(id);
            }
            case 7014: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Written in full to keep it apart from the java ImplicitReturn imported for tag
                // 1108.
                return new org.dorlerio.groovy.marker.ImplicitReturn(id);
            }
            case 7015: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new InStyleForEachLoop(id);
            }
            case 7016: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Two booleans, javaStyle read before arrow. Both use the same encoding, so
                // reading them in the wrong order would swap their meanings without any error.
                boolean javaStyle = reader.readBoolean();
                boolean arrow = reader.readBoolean();
                return new LambdaStyle(id, javaStyle, arrow);
            }
            case 7017: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new MethodPointer(id);
            }
            case 7018: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new NullSafe(id);
            }
            case 7019: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // OmitParentheses here and Semicolon at 7020 share simple names with the imported
                // java classes used at 1114 and 1116, so both are written in full.
                return new org.dorlerio.groovy.marker.OmitParentheses(id);
            }
            case 7020: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new org.dorlerio.groovy.marker.Semicolon(id);
            }
            case 7021: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new StarDot(id);
            }
            case 9068: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // The javascript markers 9068–9070 are id-only.
                return new Braces(id);
            }
            case 9069: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Comma(id);
            }
            case 9070: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Keyword(id);
            }
            case 12028: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // The kotlin markers from 12028 to 12050 read only the id, apart from 12034, which
                // adds an enum ordinal.
                return new AnnotationConstructor(id);
            }
            case 12029: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new AnonymousFunction(id);
            }
            case 12030: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new By(id);
            }
            case 12031: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Written in full because Elvis is imported from the groovy package for tag 7012.
                return new org.dorlerio.kotlin.marker.Elvis(id);
            }
            case 12032: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new ExplicitInlineConstructor(id);
            }
            case 12033: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Extension(id);
            }
            case 12034: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Variance is chosen by ordinal, so its declaration order must match the writer's
                // numbering. An out-of-range ordinal throws ArrayIndexOutOfBoundsException.
                GenericType.Variance variance = GenericType.Variance.values()[reader.readZigZagInt()];
                return new GenericType(id, variance);
            }
            case 12035: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Implicit, OmitBraces, PrimaryConstructor, Semicolon and SingleExpressionBlock in
                // this range are written in full because the imported simple names refer to the
                // csharp or java classes.
                return new org.dorlerio.kotlin.marker.Implicit(id);
            }
            case 12036: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new IndexedAccess(id);
            }
            case 12037: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Infix(id);
            }
            case 12038: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new IsNullSafe(id);
            }
            case 12039: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new KObject(id);
            }
            case 12040: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new LogicalComma(id);
            }
            case 12041: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Modifier(id);
            }
            case 12042: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new NotIs(id);
            }
            case 12043: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new org.dorlerio.kotlin.marker.OmitBraces(id);
            }
            case 12044: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new OmitEquals(id);
            }
            case 12045: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new org.dorlerio.kotlin.marker.PrimaryConstructor(id);
            }
            case 12046: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new ReceiverType(id);
            }
            case 12047: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Reified(id);
            }
            case 12048: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new org.dorlerio.kotlin.marker.Semicolon(id);
            }
            case 12049: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new org.dorlerio.kotlin.marker.SingleExpressionBlock(id);
            }
            case 12050: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new TrailingLambdaArgument(id);
            }
            case 12051: {
                // Same as 1118: nothing is read, so this tag's payload must be empty.
                return new org.dorlerio.kotlin.style.IntelliJ();
            }
            case 13000: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // The single-tag packages at 13000, 15027 and 17000 each build an id-only marker.
                return new AlreadyIncremented(id);
            }
            case 15027: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new ImplicitProto2Syntax(id);
            }
            case 16035: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new ExecSyntax(id);
            }
            case 16036: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new KeywordArguments(id);
            }
            case 16037: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new KeywordOnlyArguments(id);
            }
            case 16038: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // hasDestination is read before trailingComma. Swapping the order would
                // silently swap the two flags.
                boolean hasDestination = reader.readBoolean();
                boolean trailingComma = reader.readBoolean();
                return new PrintSyntax(id, hasDestination, trailingComma);
            }
            case 16039: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // The ordinal is looked up in the python Quoted.Style enum. The java Quoted built
                // at 1115 takes no style at all.
                org.dorlerio.python.marker.Quoted.Style style = org.dorlerio.python.marker.Quoted.Style.values()[reader.readZigZagInt()];
                return new org.dorlerio.python.marker.Quoted(id, style);
            }
            case 16040: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new SuppressNewline(id);
            }
            case 16041: {
                // Same as 1118: nothing is read and the style comes from its no-argument
                // constructor.
                return new org.dorlerio.python.style.IntelliJ();
            }
            case 17000: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new RpcMarker(id);
            }
            case 18007: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // The toml markers 18007 and 18008 are id-only.
                return new ArrayTable(id);
            }
            case 18008: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new InlineTable(id);
            }
            case 20012: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                boolean added = reader.readBoolean();
                // The indent is a zig-zag int read after the boolean.
                int indent = reader.readZigZagInt();
                return new MultilineScalarChanged(id, added, indent);
            }
            case 20013: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new OmitColon(id);
            }
            case 21006: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // The scala markers 21006–21022 read only the id, except 21017, which adds one
                // boolean.
                return new BlockArgument(id);
            }
            case 21007: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new Curried(id);
            }
            case 21008: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new FunctionApplication(id);
            }
            case 21009: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Written in full because the imported Implicit is the csharp class used at 4117.
                return new org.dorlerio.scala.marker.Implicit(id);
            }
            case 21010: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new IndentedBlock(id);
            }
            case 21011: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new InfixNotation(id);
            }
            case 21012: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new LambdaParameter(id);
            }
            case 21013: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Written in full because the imported OmitBraces is the java class used at 1113.
                return new org.dorlerio.scala.marker.OmitBraces(id);
            }
            case 21014: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new PackageObject(id);
            }
            case 21015: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new PartialFunctionLiteral(id);
            }
            case 21016: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new RightAssociative(id);
            }
            case 21017: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // A single boolean follows the id, and no other fields come after it.
                boolean companion = reader.readBoolean();
                return new SObject(id, companion);
            }
            case 21018: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new ScalaForLoop(id);
            }
            case 21019: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                // Written in full because the imported Semicolon is the java class used at 1116.
                return new org.dorlerio.scala.marker.Semicolon(id);
            }
            case 21020: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new TypeAscription(id);
            }
            case 21021: {
                UUID id = new UUID(reader.readLong(), reader.readLong());
                return new TypeProjection(id);
            }
            case 21022: {
                // Delegates to a helper that reads the same two-long id as the inline cases. The
                // result is the same as reading the id here.
                return readUnderscorePlaceholderLambda(reader);
            }
            case 1000000: {
                // This is the one known-tag branch that passes payloadSize on, here to
                // FallbackMarkerWriter.read. How that method uses the length is decided there.
                return FallbackMarkerWriter.read(reader, payloadSize);
            }
            default: {
                // Tags with no case here, including a hash the lookup did not map, skip exactly
                // payloadSize bytes so the reader lands on whatever follows this marker. The
                // caller receives null for them.
                reader.skip(payloadSize);
                return null;
            }
        }
    }

    /**
     * Static because it needs neither table. It reads the two-long id and nothing else, matching
     * the other id-only scala cases.
     */
    private static UnderscorePlaceholderLambda readUnderscorePlaceholderLambda(ByteReader reader) {
        UUID id = new UUID(reader.readLong(), reader.readLong());
        return new UnderscorePlaceholderLambda(id);
    }
}
