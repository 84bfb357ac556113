/*
 * Converts between a permission-set model and its protobuf form, where each permission is stored
 * as one UTF-8 byte array. Decoding rebuilds the strings and collapses them into a set, and a null
 * item array yields an empty set.
 */
package io.appmetrica.analytics.remotepermissions.impl;

import io.appmetrica.analytics.coreapi.internal.data.ProtobufConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Charsets;

public final class PermissionSetProtoConverter implements ProtobufConverter {

    public PermissionSetProto encode(PermissionSetModel model) {
        PermissionSetProto proto = new PermissionSetProto();
        Iterable<String> permissions = model.permissions;
        // Pre-sizes the list from the collection size when that is known, and falls back to 10 for
        // a plain iterable.
        Collection<byte[]> encoded = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(permissions, 10));
        for (String permission : permissions) {
            encoded.add(permission.getBytes(Charsets.UTF_8));
        }
        proto.items = encoded.toArray(new byte[0][]);
        return proto;
    }

    public PermissionSetModel decode(PermissionSetProto value) {
        byte[][] items = value.items;
        Set<String> permissionSet;
        if (items != null) {
            Collection<String> decoded = new ArrayList<>(items.length);
            for (byte[] item : items) {
                decoded.add(new String(item, Charsets.UTF_8));
            }
            // Duplicate byte arrays decode to equal strings and merge here, so two "a" items give
            // a one-element set.
            permissionSet = CollectionsKt.toSet(decoded);
            if (permissionSet == null) {
                permissionSet = SetsKt.emptySet();
            }
        } else {
            permissionSet = SetsKt.emptySet();
        }
        return new PermissionSetModel(permissionSet);
    }

    /**
     * These untyped overrides only cast and delegate, so a wrong argument type throws
     * ClassCastException.
     */
    @Override
    public Object fromModel(Object model) {
        return encode((PermissionSetModel) model);
    }

    @Override
    public Object toModel(Object value) {
        return decode((PermissionSetProto) value);
    }
}
