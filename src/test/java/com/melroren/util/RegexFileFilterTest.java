package com.melroren.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegexFileFilterTest
{
    @Test
    void filtersNamesAndDivesIntoFoldersButLib(@TempDir Path root) throws Exception
    {
        Files.createDirectories(root.resolve("sub"));
        Files.createDirectories(root.resolve("lib"));
        for (String name : List.of("a.txt", "b.log", "sub/c.txt", "lib/d.txt")) {
            Files.createFile(root.resolve(name));
        }
        RegexFileFilter filter = new RegexFileFilter(".*\\.txt");

        assertArrayEquals(new String[] {"a.txt"}, root.toFile().list(filter));
        assertEquals(Set.of(root.resolve("a.txt").toFile(), root.resolve("sub/c.txt").toFile()),
                new HashSet<File>(filter.dive(root.toFile())));
    }
}
