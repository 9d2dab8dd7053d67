/*
 * Turns one marker object into a sequence of primitive writes on a ByteSink. It looks up an
 * integer tag for the marker's runtime class, casts to the matching class, and writes that class's
 * fields in a fixed order. Every layout that writes anything starts with the id as two longs, high
 * half first. After that come type-specific strings, ints, booleans, enum ordinals, counted lists
 * and maps, or type ids taken from the shared SchemaWriter. The tag itself is never written here,
 * so decoding needs the tag from elsewhere and must read the fields in exactly this order. Higher
 * tags delegate to private static helpers, and tag 1000000 hands off to FallbackMarkerWriter.
 */
package io.moderne.serialization.v3.hcl;

/**
 * Writes the fields of each known marker type to the output, dispatching on the
 * type tag registered for the marker's class.
 */
public final class MarkerWriter implements io.moderne.serialization.v3.MarkerSerializer {
    /**
     * Supplies integer ids for type references. Only the tag 1105 and tag 1109 layouts call it;
     * those markers write the int from typeId in place of any type data.
     */
    private final io.moderne.serialization.v3.SchemaWriter typeTable;
    @SuppressWarnings("unused")
    private final io.moderne.serialization.v3.MarkerTable markerTable;

    /**
     * Stores both references as given, with no null check. A null typeTable only fails, with
     * NullPointerException, when a tag 1105 or 1109 marker is written; every other tag never
     * touches it.
     */
    public MarkerWriter(io.moderne.serialization.v3.SchemaWriter typeTable, io.moderne.serialization.v3.MarkerTable markerTable) {
        this.typeTable = typeTable;
        this.markerTable = markerTable;
    }

    /**
     * Writes only the field values of m. No tag, length or end marker surrounds them, so the bytes
     * alone do not say which layout follows or where it ends. A null m fails at m.getClass()
     * before anything is written.
     */
    @Override
    public final void write(io.moderne.serialization.v3.ByteSink out, org.dorlerio.marker.Marker m) {
        // The key is the concrete runtime class from getClass(), not Marker or any declared
        // supertype. The int returned by TypeTagRegistry alone picks the case below.
        int tag = TypeTagRegistry.tagForClass(m.getClass());
        // Cases fall into ranges by package: 5 to 28 core markers, 1105 to 1118 java, 2478 to 2483
        // cobol, 4111 to 4139 csharp, 6021 to 6027 golang, 7011 to 7021 groovy, 9068 to 9070
        // javascript, 12028 to 12051 kotlin, then scattered tags up to 21022 and 1000000. The
        // numbers have gaps between ranges. Any value without a case, such as 29 or 1119, reaches
        // default and produces no output.
        switch (tag) {
        // Tag 5 layout: id, then parser type, exception type, message and tree type as four
        // strings in that order. All four are plain strings, so a reader that swaps two of them
        // still decodes without error but gets the values in the wrong fields.
        case 5: {  // org.dorlerio.ParseExceptionResult
            // The cast checks that the tag from the registry really belongs to this class. If the
            // mapping is wrong, ClassCastException is thrown before any byte for this marker
            // reaches out, because the cast comes before the first write.
            org.dorlerio.ParseExceptionResult casted = (org.dorlerio.ParseExceptionResult) m;
            {
                // The id is split into its high 64 bits, written here, and its low 64 bits,
                // written next. Putting the halves back together in that order restores the same
                // value. Every non-empty layout in this class starts with this same pair of longs.
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getParserType());
                out.writeString(casted.getExceptionType());
                out.writeString(casted.getMessage());
                out.writeString(casted.getTreeType());
            }
            // Each case ends with break. Falling through would append the next class's field
            // writes to this marker's bytes, and the cast in that next case would also throw.
            break;
        }
        // Tag 6 writes the id followed by a single message string.
        case 6: {  // org.dorlerio.ParseWarning
            org.dorlerio.ParseWarning casted = (org.dorlerio.ParseWarning) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getMessage());
            }
            break;
        }
        // Tag 7 writes find before replace. Both are plain strings and are known only by position,
        // so reordering these two calls would silently swap the values on read.
        case 7: {  // org.dorlerio.marker.AlreadyReplaced
            org.dorlerio.marker.AlreadyReplaced casted = (org.dorlerio.marker.AlreadyReplaced) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getFind());
                out.writeString(casted.getReplace());
            }
            break;
        }
        // Tag 8 writes a counted map: the id, the entry count, then each key and value string in
        // turn. Example: metadata with a=1 and b=2 writes id, 2, a, 1, b, 2. The pairs come out in
        // whatever order the map's entrySet iterates.
        case 8: {  // org.dorlerio.marker.BuildMetadata
            org.dorlerio.marker.BuildMetadata casted = (org.dorlerio.marker.BuildMetadata) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                // getMetadata() is called here for the count and again for the loop. Both calls
                // must see the same contents, or the count will not match the number of pairs that
                // follow.
                out.writeInt(casted.getMetadata().size());
                for (java.util.Map.Entry<String, String> entry : casted.getMetadata().entrySet()) {
                    out.writeString(entry.getKey());
                    out.writeString(entry.getValue());
                }
            }
            break;
        }
        // Tag 9 stores the build tool type as an enum ordinal, followed by the version string.
        case 9: {  // org.dorlerio.marker.BuildTool
            org.dorlerio.marker.BuildTool casted = (org.dorlerio.marker.BuildTool) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                // Writing an ordinal ties stored data to the order in which the enum constants are
                // declared. With constants declared A, B, C, the value C is written as 2; adding a
                // constant before C later changes what a stored 2 decodes to.
                out.writeInt(casted.getType().ordinal());
                out.writeString(casted.getVersion());
            }
            break;
        }
        // Tag 10 is the only layout in the core range with an optional field: three strings, then
        // an exit code that may be left out.
        case 10: {  // org.dorlerio.marker.BuildToolFailure
            org.dorlerio.marker.BuildToolFailure casted = (org.dorlerio.marker.BuildToolFailure) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getType());
                out.writeString(casted.getVersion());
                out.writeString(casted.getCommand());
                // The boolean returned by writeNonNull decides whether the int follows. When it is
                // false, no int is written, so a reader has to branch on the same condition.
                // getExitCode() is called a second time for the value and must return the same
                // non-null Integer, or unboxing throws.
                if (out.writeNonNull(casted.getExitCode()))
                    out.writeInt(casted.getExitCode().intValue());
            }
            break;
        }
        // Tag 11 writes the id, then the recipe name and message strings in that order.
        case 11: {  // org.dorlerio.marker.CommitMessage
            org.dorlerio.marker.CommitMessage casted = (org.dorlerio.marker.CommitMessage) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getRecipeName());
                out.writeString(casted.getMessage());
            }
            break;
        }
        // Tag 12 has nothing beyond the id, so its output is exactly the two longs. Many of the
        // language-specific tags below share this id-only layout.
        case 12: {  // org.dorlerio.marker.Generated
            org.dorlerio.marker.Generated casted = (org.dorlerio.marker.Generated) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        // Tag 13 writes the object id as a string, then the file mode as an int, so the two values
        // use different encodings.
        case 13: {  // org.dorlerio.marker.GitTreeEntry
            org.dorlerio.marker.GitTreeEntry casted = (org.dorlerio.marker.GitTreeEntry) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getObjectId());
                out.writeInt(casted.getFileMode());
            }
            break;
        }
        // Tags 14 to 17 share one layout: id, message, detail. Only the tag tells the four kinds
        // apart; their written bytes cannot be told apart.
        case 14: {  // org.dorlerio.marker.Markup$Debug
            org.dorlerio.marker.Markup.Debug casted = (org.dorlerio.marker.Markup.Debug) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getMessage());
                out.writeString(casted.getDetail());
            }
            break;
        }
        // Same three fields as tag 14. A change to this layout should be made to all four of tags
        // 14 to 17, or they will stop matching.
        case 15: {  // org.dorlerio.marker.Markup$Error
            org.dorlerio.marker.Markup.Error casted = (org.dorlerio.marker.Markup.Error) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getMessage());
                out.writeString(casted.getDetail());
            }
            break;
        }
        // Same id, message, detail sequence as tags 14, 15 and 17.
        case 16: {  // org.dorlerio.marker.Markup$Info
            org.dorlerio.marker.Markup.Info casted = (org.dorlerio.marker.Markup.Info) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getMessage());
                out.writeString(casted.getDetail());
            }
            break;
        }
        // Last of the four identical layouts.
        case 17: {  // org.dorlerio.marker.Markup$Warn
            org.dorlerio.marker.Markup.Warn casted = (org.dorlerio.marker.Markup.Warn) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getMessage());
                out.writeString(casted.getDetail());
            }
            break;
        }
        // Tag 18 writes the id, then three strings: language, minimum version and actual version,
        // in that fixed order.
        case 18: {  // org.dorlerio.marker.OutdatedSerializer
            org.dorlerio.marker.OutdatedSerializer casted = (org.dorlerio.marker.OutdatedSerializer) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getLanguage());
                out.writeString(casted.getMinimumVersion());
                out.writeString(casted.getActualVersion());
            }
            break;
        }
        // Tag 19 writes the id and a single description string.
        case 19: {  // org.dorlerio.marker.SearchResult
            org.dorlerio.marker.SearchResult casted = (org.dorlerio.marker.SearchResult) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getDescription());
            }
            break;
        }
        // Tags 20 to 28 each write the id followed only by strings. The number of strings ranges
        // from three (tags 20 and 22) to nine (tags 24 and 28). This one writes origin, branch,
        // then sha.
        case 20: {  // org.dorlerio.marker.ci.BitbucketBuildEnvironment
            org.dorlerio.marker.ci.BitbucketBuildEnvironment casted = (org.dorlerio.marker.ci.BitbucketBuildEnvironment) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getHttpOrigin());
                out.writeString(casted.getBranch());
                out.writeString(casted.getSha());
            }
            break;
        }
        // Tag 21 writes eight strings after the id, from build id through tag. Build URL and host
        // sit between build id and job.
        case 21: {  // org.dorlerio.marker.ci.CircleCiBuildEnvironment
            org.dorlerio.marker.ci.CircleCiBuildEnvironment casted = (org.dorlerio.marker.ci.CircleCiBuildEnvironment) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getBuildId());
                out.writeString(casted.getBuildUrl());
                out.writeString(casted.getHost());
                out.writeString(casted.getJob());
                out.writeString(casted.getBranch());
                out.writeString(casted.getRepositoryURL());
                out.writeString(casted.getSha1());
                out.writeString(casted.getTag());
            }
            break;
        }
        // Tag 22 writes the same number of strings as tag 20, three, but in the order clone URL,
        // ref, sha.
        case 22: {  // org.dorlerio.marker.ci.CustomBuildEnvironment
            org.dorlerio.marker.ci.CustomBuildEnvironment casted = (org.dorlerio.marker.ci.CustomBuildEnvironment) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getCloneURL());
                out.writeString(casted.getRef());
                out.writeString(casted.getSha());
            }
            break;
        }
        // Tag 23 writes seven strings. Branch and tag come before remote URL and commit sha, which
        // close the record.
        case 23: {  // org.dorlerio.marker.ci.DroneBuildEnvironment
            org.dorlerio.marker.ci.DroneBuildEnvironment casted = (org.dorlerio.marker.ci.DroneBuildEnvironment) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getBuildId());
                out.writeString(casted.getHost());
                out.writeString(casted.getJob());
                out.writeString(casted.getBranch());
                out.writeString(casted.getTag());
                out.writeString(casted.getRemoteURL());
                out.writeString(casted.getCommitSha());
            }
            break;
        }
        // Tag 24 writes nine strings. Here build number comes before build id, while tags 21 and
        // 25 start with build id.
        case 24: {  // org.dorlerio.marker.ci.GithubActionsBuildEnvironment
            org.dorlerio.marker.ci.GithubActionsBuildEnvironment casted = (org.dorlerio.marker.ci.GithubActionsBuildEnvironment) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getBuildNumber());
                out.writeString(casted.getBuildId());
                out.writeString(casted.getHost());
                out.writeString(casted.getJob());
                out.writeString(casted.getApiURL());
                out.writeString(casted.getRepository());
                out.writeString(casted.getGhRef());
                out.writeString(casted.getSha());
                out.writeString(casted.getHeadRef());
            }
            break;
        }
        // Tag 25 writes seven strings. After build id, URL, host and job come the repository URL,
        // ref name and commit sha.
        case 25: {  // org.dorlerio.marker.ci.GitlabBuildEnvironment
            org.dorlerio.marker.ci.GitlabBuildEnvironment casted = (org.dorlerio.marker.ci.GitlabBuildEnvironment) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getBuildId());
                out.writeString(casted.getBuildUrl());
                out.writeString(casted.getHost());
                out.writeString(casted.getJob());
                out.writeString(casted.getCiRepositoryUrl());
                out.writeString(casted.getCiCommitRefName());
                out.writeString(casted.getCiCommitSha());
            }
            break;
        }
        // Tag 26 writes seven strings. Local branch is written just before branch, so the two
        // branch values are told apart only by position.
        case 26: {  // org.dorlerio.marker.ci.JenkinsBuildEnvironment
            org.dorlerio.marker.ci.JenkinsBuildEnvironment casted = (org.dorlerio.marker.ci.JenkinsBuildEnvironment) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getBuildNumber());
                out.writeString(casted.getBuildId());
                out.writeString(casted.getBuildUrl());
                out.writeString(casted.getHost());
                out.writeString(casted.getJob());
                out.writeString(casted.getLocalBranch());
                out.writeString(casted.getBranch());
            }
            break;
        }
        // Tag 27 writes four strings: project name, build number, build URL and version. It has no
        // host, job or sha field.
        case 27: {  // org.dorlerio.marker.ci.TeamcityBuildEnvironment
            org.dorlerio.marker.ci.TeamcityBuildEnvironment casted = (org.dorlerio.marker.ci.TeamcityBuildEnvironment) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getProjectName());
                out.writeString(casted.getBuildNumber());
                out.writeString(casted.getBuildUrl());
                out.writeString(casted.getVersion());
            }
            break;
        }
        // Tag 28 writes nine strings, from build number first to tag last, with commit and repo
        // slug just before tag.
        case 28: {  // org.dorlerio.marker.ci.TravisBuildEnvironment
            org.dorlerio.marker.ci.TravisBuildEnvironment casted = (org.dorlerio.marker.ci.TravisBuildEnvironment) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getBuildNumber());
                out.writeString(casted.getBuildId());
                out.writeString(casted.getBuildUrl());
                out.writeString(casted.getHost());
                out.writeString(casted.getJob());
                out.writeString(casted.getBranch());
                out.writeString(casted.getCommit());
                out.writeString(casted.getRepoSlug());
                out.writeString(casted.getTag());
            }
            break;
        }
        // Tag 1105 mixes a type reference with a string. The type becomes an int id from typeTable
        // and is written before the name.
        case 1105: {  // org.dorlerio.java.internal.template.TemplateParameter
            org.dorlerio.java.internal.template.TemplateParameter casted = (org.dorlerio.java.internal.template.TemplateParameter) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                // Only the integer from typeTable.typeId goes into the stream; the type object
                // itself is not serialized here. Decoding depends on resolving that id against the
                // same table.
                out.writeInt(typeTable.typeId(casted.getType()));
                out.writeString(casted.getName());
            }
            break;
        }
        // Tags 1106 to 1108 and 1111 to 1116 in the java range are id-only, each writing just the
        // two longs.
        case 1106: {  // org.dorlerio.java.marker.CompactConstructor
            org.dorlerio.java.marker.CompactConstructor casted = (org.dorlerio.java.marker.CompactConstructor) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 1107: {  // org.dorlerio.java.marker.CompactSourceFile
            org.dorlerio.java.marker.CompactSourceFile casted = (org.dorlerio.java.marker.CompactSourceFile) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 1108: {  // org.dorlerio.java.marker.ImplicitReturn
            org.dorlerio.java.marker.ImplicitReturn casted = (org.dorlerio.java.marker.ImplicitReturn) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        // Tag 1109 is the most nested layout: a name, a counted list of classpath type ids, then a
        // counted map from string keys to counted lists of type ids. Example: two classpath types
        // and one key with three types write id, name, 2, t, t, 1, key, 3, t, t, t, where each t
        // is an int id.
        case 1109: {  // org.dorlerio.java.marker.JavaSourceSet
            org.dorlerio.java.marker.JavaSourceSet casted = (org.dorlerio.java.marker.JavaSourceSet) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getName());
                // The count comes before the elements so the reader knows how many ints follow. An
                // empty classpath writes just 0 and moves on to the map section.
                out.writeInt(casted.getClasspath().size());
                for (org.dorlerio.java.tree.JavaType.FullyQualified classpathType : casted.getClasspath()) {
                    // Each classpath entry becomes one int from typeTable; no names or other type
                    // details are written.
                    out.writeInt(typeTable.typeId(classpathType));
                }
                // The map section starts only after every classpath id. Each key's list carries
                // its own count, so a key with an empty list writes the key and then 0.
                out.writeInt(casted.getGavToTypes().size());
                for (java.util.Map.Entry<String, java.util.List<org.dorlerio.java.tree.JavaType.FullyQualified>> gavEntry : casted.getGavToTypes().entrySet()) {
                    out.writeString(gavEntry.getKey());
                    out.writeInt(gavEntry.getValue().size());
                    for (org.dorlerio.java.tree.JavaType.FullyQualified gavType : gavEntry.getValue()) {
                        // Elements of the nested lists go through the same typeTable as tag 1105
                        // and the classpath above, so all type references in this marker share one
                        // numbering.
                        out.writeInt(typeTable.typeId(gavType));
                    }
                }
            }
            break;
        }
        // Tag 1110 writes the id, then four strings: created-by, VM vendor, source compatibility
        // and target compatibility, in that order.
        case 1110: {  // org.dorlerio.java.marker.JavaVersion
            org.dorlerio.java.marker.JavaVersion casted = (org.dorlerio.java.marker.JavaVersion) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getCreatedBy());
                out.writeString(casted.getVmVendor());
                out.writeString(casted.getSourceCompatibility());
                out.writeString(casted.getTargetCompatibility());
            }
            break;
        }
        case 1111: {  // org.dorlerio.java.marker.LeadingBrace
            org.dorlerio.java.marker.LeadingBrace casted = (org.dorlerio.java.marker.LeadingBrace) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 1112: {  // org.dorlerio.java.marker.LineComment
            org.dorlerio.java.marker.LineComment casted = (org.dorlerio.java.marker.LineComment) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 1113: {  // org.dorlerio.java.marker.OmitBraces
            org.dorlerio.java.marker.OmitBraces casted = (org.dorlerio.java.marker.OmitBraces) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 1114: {  // org.dorlerio.java.marker.OmitParentheses
            org.dorlerio.java.marker.OmitParentheses casted = (org.dorlerio.java.marker.OmitParentheses) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 1115: {  // org.dorlerio.java.marker.Quoted
            org.dorlerio.java.marker.Quoted casted = (org.dorlerio.java.marker.Quoted) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 1116: {  // org.dorlerio.java.marker.Semicolon
            org.dorlerio.java.marker.Semicolon casted = (org.dorlerio.java.marker.Semicolon) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        // Tag 1117 writes the id and the method matcher as one string.
        case 1117: {  // org.dorlerio.java.search.UsesMethod$MethodMatch
            org.dorlerio.java.search.UsesMethod.MethodMatch casted = (org.dorlerio.java.search.UsesMethod.MethodMatch) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getMethodMatcher());
            }
            break;
        }
        // Tags 1118, 12051 and 16041 write nothing at all, not even the id, so the marker
        // contributes zero bytes. The cast still runs, so a wrong registry mapping for these tags
        // still throws ClassCastException.
        case 1118: {  // org.dorlerio.java.style.IntelliJ
            @SuppressWarnings("unused") org.dorlerio.java.style.IntelliJ casted = (org.dorlerio.java.style.IntelliJ) m;
            {
            }
            break;
        }
        // Tags 2478 to 2480 in package cobol.marker and tags 2481 to 2483 in cobol.markers match
        // in pairs: 2478 and 2481 write one copybook string, 2479 and 2482 one statement id, 2480
        // and 2483 one ordinal. Only the tag separates each pair.
        case 2478: {  // org.dorlerio.cobol.marker.CopiedStatement
            org.dorlerio.cobol.marker.CopiedStatement casted = (org.dorlerio.cobol.marker.CopiedStatement) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getSourceCopybook());
            }
            break;
        }
        case 2479: {  // org.dorlerio.cobol.marker.CopiedWord
            org.dorlerio.cobol.marker.CopiedWord casted = (org.dorlerio.cobol.marker.CopiedWord) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getStatementId());
            }
            break;
        }
        // Tag 2480 writes its status as an enum ordinal, so it depends on declaration order in the
        // same way as tag 9.
        case 2480: {  // org.dorlerio.cobol.marker.MissingCopybook
            org.dorlerio.cobol.marker.MissingCopybook casted = (org.dorlerio.cobol.marker.MissingCopybook) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeInt(casted.getStatus().ordinal());
            }
            break;
        }
        case 2481: {  // org.dorlerio.cobol.markers.CopiedStatement
            org.dorlerio.cobol.markers.CopiedStatement casted = (org.dorlerio.cobol.markers.CopiedStatement) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getSourceCopybook());
            }
            break;
        }
        case 2482: {  // org.dorlerio.cobol.markers.CopiedWord
            org.dorlerio.cobol.markers.CopiedWord casted = (org.dorlerio.cobol.markers.CopiedWord) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getStatementId());
            }
            break;
        }
        // Tag 2483 mirrors tag 2480. The status enum it reads may be a different type from the one
        // at tag 2480, and each ordinal follows its own type's constant order.
        case 2483: {  // org.dorlerio.cobol.markers.MissingCopybook
            org.dorlerio.cobol.markers.MissingCopybook casted = (org.dorlerio.cobol.markers.MissingCopybook) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeInt(casted.getStatus().ordinal());
            }
            break;
        }
        // Most csharp.marker tags write only the id. The exceptions are 4113, 4114, 4115, 4127 and
        // 4128, which carry extra fields.
        case 4111: {  // org.dorlerio.csharp.marker.AnonymousMethod
            org.dorlerio.csharp.marker.AnonymousMethod casted = (org.dorlerio.csharp.marker.AnonymousMethod) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4112: {  // org.dorlerio.csharp.marker.AssemblyReferencesMarker
            org.dorlerio.csharp.marker.AssemblyReferencesMarker casted = (org.dorlerio.csharp.marker.AssemblyReferencesMarker) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        // Tag 4113 writes a count followed by that many symbol strings. A marker with no defined
        // symbols writes only 0 after the id.
        case 4113: {  // org.dorlerio.csharp.marker.ConditionalBranchMarker
            org.dorlerio.csharp.marker.ConditionalBranchMarker casted = (org.dorlerio.csharp.marker.ConditionalBranchMarker) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeInt(casted.getDefinedSymbols().size());
                for (String symbol : casted.getDefinedSymbols()) {
                    out.writeString(symbol);
                }
            }
            break;
        }
        // Tag 4114 writes a count followed by that many int indices, one writeInt per element.
        case 4114: {  // org.dorlerio.csharp.marker.DirectiveBoundaryMarker
            org.dorlerio.csharp.marker.DirectiveBoundaryMarker casted = (org.dorlerio.csharp.marker.DirectiveBoundaryMarker) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeInt(casted.getDirectiveIndices().size());
                for (Integer index : casted.getDirectiveIndices()) {
                    // Each index is an Integer unboxed with intValue(). A null element throws
                    // NullPointerException partway through the write, after the count has already
                    // gone out.
                    out.writeInt(index.intValue());
                }
            }
            break;
        }
        // Tag 4115 places a counted list between two plain strings: project name, count, each
        // framework, then sdk. Example: frameworks x and y write id, name, 2, x, y, sdk.
        case 4115: {  // org.dorlerio.csharp.marker.DotNetProject
            org.dorlerio.csharp.marker.DotNetProject casted = (org.dorlerio.csharp.marker.DotNetProject) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeString(casted.getProjectName());
                out.writeInt(casted.getTargetFrameworks().size());
                for (String framework : casted.getTargetFrameworks()) {
                    out.writeString(framework);
                }
                // The sdk string comes after the framework list, so a reader must first consume
                // exactly the counted framework strings to reach it.
                out.writeString(casted.getSdk());
            }
            break;
        }
        case 4116: {  // org.dorlerio.csharp.marker.ExpressionBodied
            org.dorlerio.csharp.marker.ExpressionBodied casted = (org.dorlerio.csharp.marker.ExpressionBodied) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4117: {  // org.dorlerio.csharp.marker.Implicit
            org.dorlerio.csharp.marker.Implicit casted = (org.dorlerio.csharp.marker.Implicit) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4118: {  // org.dorlerio.csharp.marker.ImplicitTypeParameters
            org.dorlerio.csharp.marker.ImplicitTypeParameters casted = (org.dorlerio.csharp.marker.ImplicitTypeParameters) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4119: {  // org.dorlerio.csharp.marker.MultiDimensionContinuation
            org.dorlerio.csharp.marker.MultiDimensionContinuation casted = (org.dorlerio.csharp.marker.MultiDimensionContinuation) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4120: {  // org.dorlerio.csharp.marker.OmitBraces
            org.dorlerio.csharp.marker.OmitBraces casted = (org.dorlerio.csharp.marker.OmitBraces) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4121: {  // org.dorlerio.csharp.marker.PatternCombinator
            org.dorlerio.csharp.marker.PatternCombinator casted = (org.dorlerio.csharp.marker.PatternCombinator) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4122: {  // org.dorlerio.csharp.marker.PointerMemberAccess
            org.dorlerio.csharp.marker.PointerMemberAccess casted = (org.dorlerio.csharp.marker.PointerMemberAccess) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4123: {  // org.dorlerio.csharp.marker.PrimaryConstructor
            org.dorlerio.csharp.marker.PrimaryConstructor casted = (org.dorlerio.csharp.marker.PrimaryConstructor) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4124: {  // org.dorlerio.csharp.marker.RecordClass
            org.dorlerio.csharp.marker.RecordClass casted = (org.dorlerio.csharp.marker.RecordClass) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4125: {  // org.dorlerio.csharp.marker.SingleExpressionBlock
            org.dorlerio.csharp.marker.SingleExpressionBlock casted = (org.dorlerio.csharp.marker.SingleExpressionBlock) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4126: {  // org.dorlerio.csharp.marker.Struct
            org.dorlerio.csharp.marker.Struct casted = (org.dorlerio.csharp.marker.Struct) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        // Tag 4127 adds one int, the order value, after the id.
        case 4127: {  // org.dorlerio.csharp.marker.WhereClauseOrder
            org.dorlerio.csharp.marker.WhereClauseOrder casted = (org.dorlerio.csharp.marker.WhereClauseOrder) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeInt(casted.getOrder());
            }
            break;
        }
        // Tag 4128 writes its flags through writeFlags first. Then come indent size, tab size, the
        // newline string, label positioning and spacing around binary operators. The ints and the
        // string are mixed together, so the position of each value is what tells them apart.
        case 4128: {  // org.dorlerio.csharp.style.CSharpFormatStyle
            org.dorlerio.csharp.style.CSharpFormatStyle casted = (org.dorlerio.csharp.style.CSharpFormatStyle) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeFlags(casted.getFlags());
                out.writeInt(casted.getIndentSize());
                out.writeInt(casted.getTabSize());
                out.writeString(casted.getNewLine());
                out.writeInt(casted.getLabelPositioning());
                out.writeInt(casted.getSpacingAroundBinaryOperator());
            }
            break;
        }
        // Tags 4129 to 4139 cover types nested in Cs. Where a nested type shares its name with one
        // in csharp.marker, the layout matches: 4130 matches 4113, 4132 matches 4114, 4133 matches
        // 4116. The rest here, 4131, 4135 and 4136 included, are id-only.
        case 4129: {  // org.dorlerio.csharp.tree.Cs$AnonymousMethod
            org.dorlerio.csharp.tree.Cs.AnonymousMethod casted = (org.dorlerio.csharp.tree.Cs.AnonymousMethod) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4130: {  // org.dorlerio.csharp.tree.Cs$ConditionalBranchMarker
            org.dorlerio.csharp.tree.Cs.ConditionalBranchMarker casted = (org.dorlerio.csharp.tree.Cs.ConditionalBranchMarker) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                // Same count-then-strings scheme as tag 4113. An empty symbol collection writes 0
                // and no strings.
                out.writeInt(casted.getDefinedSymbols().size());
                for (String symbol : casted.getDefinedSymbols()) {
                    out.writeString(symbol);
                }
            }
            break;
        }
        case 4131: {  // org.dorlerio.csharp.tree.Cs$DelegateInvocation
            org.dorlerio.csharp.tree.Cs.DelegateInvocation casted = (org.dorlerio.csharp.tree.Cs.DelegateInvocation) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4132: {  // org.dorlerio.csharp.tree.Cs$DirectiveBoundaryMarker
            org.dorlerio.csharp.tree.Cs.DirectiveBoundaryMarker casted = (org.dorlerio.csharp.tree.Cs.DirectiveBoundaryMarker) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                // Same count-then-ints scheme as tag 4114, with the same unboxing of each Integer
                // element.
                out.writeInt(casted.getDirectiveIndices().size());
                for (Integer index : casted.getDirectiveIndices()) {
                    out.writeInt(index.intValue());
                }
            }
            break;
        }
        case 4133: {  // org.dorlerio.csharp.tree.Cs$ExpressionBodied
            org.dorlerio.csharp.tree.Cs.ExpressionBodied casted = (org.dorlerio.csharp.tree.Cs.ExpressionBodied) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4134: {  // org.dorlerio.csharp.tree.Cs$Implicit
            org.dorlerio.csharp.tree.Cs.Implicit casted = (org.dorlerio.csharp.tree.Cs.Implicit) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4135: {  // org.dorlerio.csharp.tree.Cs$MultiDimensionalArray
            org.dorlerio.csharp.tree.Cs.MultiDimensionalArray casted = (org.dorlerio.csharp.tree.Cs.MultiDimensionalArray) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4136: {  // org.dorlerio.csharp.tree.Cs$NullCoalescing
            org.dorlerio.csharp.tree.Cs.NullCoalescing casted = (org.dorlerio.csharp.tree.Cs.NullCoalescing) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4137: {  // org.dorlerio.csharp.tree.Cs$PrimaryConstructor
            org.dorlerio.csharp.tree.Cs.PrimaryConstructor casted = (org.dorlerio.csharp.tree.Cs.PrimaryConstructor) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4138: {  // org.dorlerio.csharp.tree.Cs$RecordClass
            org.dorlerio.csharp.tree.Cs.RecordClass casted = (org.dorlerio.csharp.tree.Cs.RecordClass) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 4139: {  // org.dorlerio.csharp.tree.Cs$Struct
            org.dorlerio.csharp.tree.Cs.Struct casted = (org.dorlerio.csharp.tree.Cs.Struct) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        // Every golang tag from 6021 to 6027 is id-only. None of them writes fields beyond the two
        // longs.
        case 6021: {  // org.dorlerio.golang.marker.ConstDecl
            org.dorlerio.golang.marker.ConstDecl casted = (org.dorlerio.golang.marker.ConstDecl) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 6022: {  // org.dorlerio.golang.marker.GroupedSpec
            org.dorlerio.golang.marker.GroupedSpec casted = (org.dorlerio.golang.marker.GroupedSpec) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 6023: {  // org.dorlerio.golang.marker.InterfaceMethod
            org.dorlerio.golang.marker.InterfaceMethod casted = (org.dorlerio.golang.marker.InterfaceMethod) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 6024: {  // org.dorlerio.golang.marker.SelectStmt
            org.dorlerio.golang.marker.SelectStmt casted = (org.dorlerio.golang.marker.SelectStmt) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 6025: {  // org.dorlerio.golang.marker.ShortVarDecl
            org.dorlerio.golang.marker.ShortVarDecl casted = (org.dorlerio.golang.marker.ShortVarDecl) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 6026: {  // org.dorlerio.golang.marker.TypeSwitchGuard
            org.dorlerio.golang.marker.TypeSwitchGuard casted = (org.dorlerio.golang.marker.TypeSwitchGuard) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 6027: {  // org.dorlerio.golang.marker.VarKeyword
            org.dorlerio.golang.marker.VarKeyword casted = (org.dorlerio.golang.marker.VarKeyword) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        // The groovy tags 7011 to 7021 are id-only, except 7016.
        case 7011: {  // org.dorlerio.groovy.marker.AsStyleTypeCast
            org.dorlerio.groovy.marker.AsStyleTypeCast casted = (org.dorlerio.groovy.marker.AsStyleTypeCast) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 7012: {  // org.dorlerio.groovy.marker.Elvis
            org.dorlerio.groovy.marker.Elvis casted = (org.dorlerio.groovy.marker.Elvis) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 7013: {  // org.dorlerio.groovy.marker.ImplicitDot
            org.dorlerio.groovy.marker.ImplicitDot casted = (org.dorlerio.groovy.marker.ImplicitDot) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 7014: {  // org.dorlerio.groovy.marker.ImplicitReturn
            org.dorlerio.groovy.marker.ImplicitReturn casted = (org.dorlerio.groovy.marker.ImplicitReturn) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 7015: {  // org.dorlerio.groovy.marker.InStyleForEachLoop
            org.dorlerio.groovy.marker.InStyleForEachLoop casted = (org.dorlerio.groovy.marker.InStyleForEachLoop) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        // Tag 7016 writes two booleans after the id: java style first, then arrow. Swapping the
        // calls would swap their meaning on read.
        case 7016: {  // org.dorlerio.groovy.marker.LambdaStyle
            org.dorlerio.groovy.marker.LambdaStyle casted = (org.dorlerio.groovy.marker.LambdaStyle) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                out.writeBoolean(casted.isJavaStyle());
                out.writeBoolean(casted.isArrow());
            }
            break;
        }
        case 7017: {  // org.dorlerio.groovy.marker.MethodPointer
            org.dorlerio.groovy.marker.MethodPointer casted = (org.dorlerio.groovy.marker.MethodPointer) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 7018: {  // org.dorlerio.groovy.marker.NullSafe
            org.dorlerio.groovy.marker.NullSafe casted = (org.dorlerio.groovy.marker.NullSafe) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 7019: {  // org.dorlerio.groovy.marker.OmitParentheses
            org.dorlerio.groovy.marker.OmitParentheses casted = (org.dorlerio.groovy.marker.OmitParentheses) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 7020: {  // org.dorlerio.groovy.marker.Semicolon
            org.dorlerio.groovy.marker.Semicolon casted = (org.dorlerio.groovy.marker.Semicolon) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 7021: {  // org.dorlerio.groovy.marker.StarDot
            org.dorlerio.groovy.marker.StarDot casted = (org.dorlerio.groovy.marker.StarDot) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        // Tags 9068 to 9070 in the javascript range each write only the id.
        case 9068: {  // org.dorlerio.javascript.marker.Braces
            org.dorlerio.javascript.marker.Braces casted = (org.dorlerio.javascript.marker.Braces) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 9069: {  // org.dorlerio.javascript.marker.Comma
            org.dorlerio.javascript.marker.Comma casted = (org.dorlerio.javascript.marker.Comma) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 9070: {  // org.dorlerio.javascript.marker.Keyword
            org.dorlerio.javascript.marker.Keyword casted = (org.dorlerio.javascript.marker.Keyword) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        // The kotlin tags 12028 to 12050 are id-only apart from 12034. Tag 12051 writes nothing at
        // all.
        case 12028: {  // org.dorlerio.kotlin.marker.AnnotationConstructor
            org.dorlerio.kotlin.marker.AnnotationConstructor casted = (org.dorlerio.kotlin.marker.AnnotationConstructor) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12029: {  // org.dorlerio.kotlin.marker.AnonymousFunction
            org.dorlerio.kotlin.marker.AnonymousFunction casted = (org.dorlerio.kotlin.marker.AnonymousFunction) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12030: {  // org.dorlerio.kotlin.marker.By
            org.dorlerio.kotlin.marker.By casted = (org.dorlerio.kotlin.marker.By) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12031: {  // org.dorlerio.kotlin.marker.Elvis
            org.dorlerio.kotlin.marker.Elvis casted = (org.dorlerio.kotlin.marker.Elvis) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12032: {  // org.dorlerio.kotlin.marker.ExplicitInlineConstructor
            org.dorlerio.kotlin.marker.ExplicitInlineConstructor casted = (org.dorlerio.kotlin.marker.ExplicitInlineConstructor) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12033: {  // org.dorlerio.kotlin.marker.Extension
            org.dorlerio.kotlin.marker.Extension casted = (org.dorlerio.kotlin.marker.Extension) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        // Tag 12034 is the only kotlin layout with a value after the id: a single variance
        // ordinal.
        case 12034: {  // org.dorlerio.kotlin.marker.GenericType
            org.dorlerio.kotlin.marker.GenericType casted = (org.dorlerio.kotlin.marker.GenericType) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
                // Variance is written as its enum ordinal, so the enum used when decoding must
                // keep the same constant order.
                out.writeInt(casted.getVariance().ordinal());
            }
            break;
        }
        case 12035: {  // org.dorlerio.kotlin.marker.Implicit
            org.dorlerio.kotlin.marker.Implicit casted = (org.dorlerio.kotlin.marker.Implicit) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12036: {  // org.dorlerio.kotlin.marker.IndexedAccess
            org.dorlerio.kotlin.marker.IndexedAccess casted = (org.dorlerio.kotlin.marker.IndexedAccess) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12037: {  // org.dorlerio.kotlin.marker.Infix
            org.dorlerio.kotlin.marker.Infix casted = (org.dorlerio.kotlin.marker.Infix) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12038: {  // org.dorlerio.kotlin.marker.IsNullSafe
            org.dorlerio.kotlin.marker.IsNullSafe casted = (org.dorlerio.kotlin.marker.IsNullSafe) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12039: {  // org.dorlerio.kotlin.marker.KObject
            org.dorlerio.kotlin.marker.KObject casted = (org.dorlerio.kotlin.marker.KObject) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12040: {  // org.dorlerio.kotlin.marker.LogicalComma
            org.dorlerio.kotlin.marker.LogicalComma casted = (org.dorlerio.kotlin.marker.LogicalComma) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12041: {  // org.dorlerio.kotlin.marker.Modifier
            org.dorlerio.kotlin.marker.Modifier casted = (org.dorlerio.kotlin.marker.Modifier) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12042: {  // org.dorlerio.kotlin.marker.NotIs
            org.dorlerio.kotlin.marker.NotIs casted = (org.dorlerio.kotlin.marker.NotIs) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12043: {  // org.dorlerio.kotlin.marker.OmitBraces
            org.dorlerio.kotlin.marker.OmitBraces casted = (org.dorlerio.kotlin.marker.OmitBraces) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12044: {  // org.dorlerio.kotlin.marker.OmitEquals
            org.dorlerio.kotlin.marker.OmitEquals casted = (org.dorlerio.kotlin.marker.OmitEquals) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12045: {  // org.dorlerio.kotlin.marker.PrimaryConstructor
            org.dorlerio.kotlin.marker.PrimaryConstructor casted = (org.dorlerio.kotlin.marker.PrimaryConstructor) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12046: {  // org.dorlerio.kotlin.marker.ReceiverType
            org.dorlerio.kotlin.marker.ReceiverType casted = (org.dorlerio.kotlin.marker.ReceiverType) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12047: {  // org.dorlerio.kotlin.marker.Reified
            org.dorlerio.kotlin.marker.Reified casted = (org.dorlerio.kotlin.marker.Reified) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12048: {  // org.dorlerio.kotlin.marker.Semicolon
            org.dorlerio.kotlin.marker.Semicolon casted = (org.dorlerio.kotlin.marker.Semicolon) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12049: {  // org.dorlerio.kotlin.marker.SingleExpressionBlock
            org.dorlerio.kotlin.marker.SingleExpressionBlock casted = (org.dorlerio.kotlin.marker.SingleExpressionBlock) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        case 12050: {  // org.dorlerio.kotlin.marker.TrailingLambdaArgument
            org.dorlerio.kotlin.marker.TrailingLambdaArgument casted = (org.dorlerio.kotlin.marker.TrailingLambdaArgument) m;
            {
                out.writeLong(casted.getId().getMostSignificantBits());
                out.writeLong(casted.getId().getLeastSignificantBits());
            }
            break;
        }
        // Empty layout, the same as tag 1118. The local variable exists only for the class check
        // its cast performs.
        case 12051: {  // org.dorlerio.kotlin.style.IntelliJ
            @SuppressWarnings("unused") org.dorlerio.kotlin.style.IntelliJ casted = (org.dorlerio.kotlin.style.IntelliJ) m;
            {
            }
            break;
        }
        // From tag 13000 on, each case delegates to a private static helper that takes the sink
        // and the already-cast marker. The cast in the call still performs the class check before
        // the helper writes anything.
        case 13000: {  // org.dorlerio.maven.marker.AlreadyIncremented
            writeAlreadyIncremented(out, (org.dorlerio.maven.marker.AlreadyIncremented) m);
            break;
        }
        // Tag 15027 writes the id only, through its helper.
        case 15027: {  // org.dorlerio.protobuf.marker.ImplicitProto2Syntax
            writeImplicitProto2Syntax(out, (org.dorlerio.protobuf.marker.ImplicitProto2Syntax) m);
            break;
        }
        // Tags 16035 to 16040 in the python range delegate to helpers. Only 16038 and 16039 write
        // anything past the id.
        case 16035: {  // org.dorlerio.python.marker.ExecSyntax
            writeExecSyntax(out, (org.dorlerio.python.marker.ExecSyntax) m);
            break;
        }
        case 16036: {  // org.dorlerio.python.marker.KeywordArguments
            writeKeywordArguments(out, (org.dorlerio.python.marker.KeywordArguments) m);
            break;
        }
        case 16037: {  // org.dorlerio.python.marker.KeywordOnlyArguments
            writeKeywordOnlyArguments(out, (org.dorlerio.python.marker.KeywordOnlyArguments) m);
            break;
        }
        // Tag 16038's helper writes two booleans after the id.
        case 16038: {  // org.dorlerio.python.marker.PrintSyntax
            writePrintSyntax(out, (org.dorlerio.python.marker.PrintSyntax) m);
            break;
        }
        // Tag 16039's helper writes the quote style as an ordinal. It is separate from the java
        // Quoted marker at tag 1115, which is handled inline and writes only the id.
        case 16039: {  // org.dorlerio.python.marker.Quoted
            writePythonQuoted(out, (org.dorlerio.python.marker.Quoted) m);
            break;
        }
        case 16040: {  // org.dorlerio.python.marker.SuppressNewline
            writeSuppressNewline(out, (org.dorlerio.python.marker.SuppressNewline) m);
            break;
        }
        // Empty like tags 1118 and 12051, handled inline with no helper.
        case 16041: {  // org.dorlerio.python.style.IntelliJ
            @SuppressWarnings("unused") org.dorlerio.python.style.IntelliJ casted = (org.dorlerio.python.style.IntelliJ) m;
            {
            }
            break;
        }
        // Tag 17000 writes only the id, through writeRpcMarker.
        case 17000: {  // org.dorlerio.rpc.RpcMarker
            writeRpcMarker(out, (org.dorlerio.rpc.RpcMarker) m);
            break;
        }
        // Both toml tags, 18007 and 18008, are id-only.
        case 18007: {  // org.dorlerio.toml.marker.ArrayTable
            writeArrayTable(out, (org.dorlerio.toml.marker.ArrayTable) m);
            break;
        }
        case 18008: {  // org.dorlerio.toml.marker.InlineTable
            writeInlineTable(out, (org.dorlerio.toml.marker.InlineTable) m);
            break;
        }
        // Tag 20012 writes a boolean and then an int indent after the id. Tag 20013 is id-only.
        case 20012: {  // org.dorlerio.yaml.MultilineScalarChanged
            writeMultilineScalarChanged(out, (org.dorlerio.yaml.MultilineScalarChanged) m);
            break;
        }
        case 20013: {  // org.dorlerio.yaml.marker.OmitColon
            writeOmitColon(out, (org.dorlerio.yaml.marker.OmitColon) m);
            break;
        }
        // The scala tags 21006 to 21022 all go through helpers and are id-only, apart from 21017,
        // which adds one boolean.
        case 21006: {  // org.dorlerio.scala.marker.BlockArgument
            writeBlockArgument(out, (org.dorlerio.scala.marker.BlockArgument) m);
            break;
        }
        case 21007: {  // org.dorlerio.scala.marker.Curried
            writeCurried(out, (org.dorlerio.scala.marker.Curried) m);
            break;
        }
        case 21008: {  // org.dorlerio.scala.marker.FunctionApplication
            writeFunctionApplication(out, (org.dorlerio.scala.marker.FunctionApplication) m);
            break;
        }
        case 21009: {  // org.dorlerio.scala.marker.Implicit
            writeScalaImplicit(out, (org.dorlerio.scala.marker.Implicit) m);
            break;
        }
        case 21010: {  // org.dorlerio.scala.marker.IndentedBlock
            writeIndentedBlock(out, (org.dorlerio.scala.marker.IndentedBlock) m);
            break;
        }
        case 21011: {  // org.dorlerio.scala.marker.InfixNotation
            writeInfixNotation(out, (org.dorlerio.scala.marker.InfixNotation) m);
            break;
        }
        case 21012: {  // org.dorlerio.scala.marker.LambdaParameter
            writeLambdaParameter(out, (org.dorlerio.scala.marker.LambdaParameter) m);
            break;
        }
        case 21013: {  // org.dorlerio.scala.marker.OmitBraces
            writeScalaOmitBraces(out, (org.dorlerio.scala.marker.OmitBraces) m);
            break;
        }
        case 21014: {  // org.dorlerio.scala.marker.PackageObject
            writePackageObject(out, (org.dorlerio.scala.marker.PackageObject) m);
            break;
        }
        case 21015: {  // org.dorlerio.scala.marker.PartialFunctionLiteral
            writePartialFunctionLiteral(out, (org.dorlerio.scala.marker.PartialFunctionLiteral) m);
            break;
        }
        case 21016: {  // org.dorlerio.scala.marker.RightAssociative
            writeRightAssociative(out, (org.dorlerio.scala.marker.RightAssociative) m);
            break;
        }
        case 21017: {  // org.dorlerio.scala.marker.SObject
            writeSObject(out, (org.dorlerio.scala.marker.SObject) m);
            break;
        }
        case 21018: {  // org.dorlerio.scala.marker.ScalaForLoop
            writeScalaForLoop(out, (org.dorlerio.scala.marker.ScalaForLoop) m);
            break;
        }
        case 21019: {  // org.dorlerio.scala.marker.Semicolon
            writeScalaSemicolon(out, (org.dorlerio.scala.marker.Semicolon) m);
            break;
        }
        case 21020: {  // org.dorlerio.scala.marker.TypeAscription
            writeTypeAscription(out, (org.dorlerio.scala.marker.TypeAscription) m);
            break;
        }
        case 21021: {  // org.dorlerio.scala.marker.TypeProjection
            writeTypeProjection(out, (org.dorlerio.scala.marker.TypeProjection) m);
            break;
        }
        case 21022: {  // org.dorlerio.scala.marker.UnderscorePlaceholderLambda
            writeUnderscorePlaceholderLambda(out, (org.dorlerio.scala.marker.UnderscorePlaceholderLambda) m);
            break;
        }
        // Tag 1000000 passes the whole marker to FallbackMarkerWriter. The bytes for this tag are
        // decided there, not by a case in this switch.
        case 1000000: {
            io.moderne.serialization.v3.FallbackMarkerWriter.write(out, m);
            break;
        }
        // Any tag without a case writes nothing and raises no error, so the marker is silently
        // left out of the output.
        default: {
            break;
        }
        }
    }

    /**
     * The helpers are static, so none of them can reach typeTable. A marker handled here that
     * needs type ids would have to move inline or get the table as a parameter.
     */
    private static void writeAlreadyIncremented(io.moderne.serialization.v3.ByteSink out, org.dorlerio.maven.marker.AlreadyIncremented casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    /**
     * Writes the id halves in the same order as every inline case: high bits first, then low bits.
     */
    private static void writeImplicitProto2Syntax(io.moderne.serialization.v3.ByteSink out, org.dorlerio.protobuf.marker.ImplicitProto2Syntax casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writeExecSyntax(io.moderne.serialization.v3.ByteSink out, org.dorlerio.python.marker.ExecSyntax casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writeKeywordArguments(io.moderne.serialization.v3.ByteSink out, org.dorlerio.python.marker.KeywordArguments casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writeKeywordOnlyArguments(io.moderne.serialization.v3.ByteSink out, org.dorlerio.python.marker.KeywordOnlyArguments casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    /**
     * Writes the id, then two booleans.
     */
    private static void writePrintSyntax(io.moderne.serialization.v3.ByteSink out, org.dorlerio.python.marker.PrintSyntax casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
        // The destination flag comes first and the trailing comma flag second. Both are single
        // booleans with no presence flag before them.
        out.writeBoolean(casted.isHasDestination());
        out.writeBoolean(casted.isTrailingComma());
  }

    /**
     * Writes the id, then one ordinal.
     */
    private static void writePythonQuoted(io.moderne.serialization.v3.ByteSink out, org.dorlerio.python.marker.Quoted casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
        // Style is written as an ordinal, so reordering the constants of the style enum changes
        // what stored values mean.
        out.writeInt(casted.getStyle().ordinal());
  }

    private static void writeSuppressNewline(io.moderne.serialization.v3.ByteSink out, org.dorlerio.python.marker.SuppressNewline casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    /**
     * Writes only the id, like the toml, yaml OmitColon and most scala helpers that follow.
     */
    private static void writeRpcMarker(io.moderne.serialization.v3.ByteSink out, org.dorlerio.rpc.RpcMarker casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writeArrayTable(io.moderne.serialization.v3.ByteSink out, org.dorlerio.toml.marker.ArrayTable casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writeInlineTable(io.moderne.serialization.v3.ByteSink out, org.dorlerio.toml.marker.InlineTable casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    /**
     * The only helper that mixes a boolean and an int after the id.
     */
    private static void writeMultilineScalarChanged(io.moderne.serialization.v3.ByteSink out, org.dorlerio.yaml.MultilineScalarChanged casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
        // added comes before indent. Example: added true with indent 4 writes id, true, 4.
        out.writeBoolean(casted.isAdded());
        out.writeInt(casted.getIndent());
  }

    private static void writeOmitColon(io.moderne.serialization.v3.ByteSink out, org.dorlerio.yaml.marker.OmitColon casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writeBlockArgument(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.BlockArgument casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writeCurried(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.Curried casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writeFunctionApplication(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.FunctionApplication casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    /**
     * Named writeScalaImplicit so it does not clash with the other Implicit classes.
     */
    private static void writeScalaImplicit(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.Implicit casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writeIndentedBlock(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.IndentedBlock casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writeInfixNotation(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.InfixNotation casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writeLambdaParameter(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.LambdaParameter casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writeScalaOmitBraces(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.OmitBraces casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writePackageObject(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.PackageObject casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writePartialFunctionLiteral(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.PartialFunctionLiteral casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writeRightAssociative(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.RightAssociative casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    /**
     * The only scala helper with a field past the id.
     */
    private static void writeSObject(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.SObject casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
        // The value comes from the companion() accessor rather than a get-prefixed getter, and is
        // written as one boolean.
        out.writeBoolean(casted.companion());
  }

    private static void writeScalaForLoop(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.ScalaForLoop casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    /**
     * Writes only the id. Like the java, groovy and kotlin Semicolon tags, it stores nothing
     * beyond the id.
     */
    private static void writeScalaSemicolon(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.Semicolon casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writeTypeAscription(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.TypeAscription casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    private static void writeTypeProjection(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.TypeProjection casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

    /**
     * Writes only the id, the same layout as most scala helpers above.
     */
    private static void writeUnderscorePlaceholderLambda(io.moderne.serialization.v3.ByteSink out, org.dorlerio.scala.marker.UnderscorePlaceholderLambda casted) {
        out.writeLong(casted.getId().getMostSignificantBits());
        out.writeLong(casted.getId().getLeastSignificantBits());
  }

}
