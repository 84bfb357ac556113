/*
 * Tagged union that holds exactly one value, either a left (used for errors such as Error across
 * these files) or a right result, with the side recorded in an int tag beside a single untyped
 * payload. Factories build instances from booleans, nullable values, Optionals and Maybes.
 * Transformations map, flat-map or fold one side while passing the other through untouched, so a
 * chain of flatMapRight calls stops at the first left. merge collects a list of results into one.
 */
package com.privonor.android.mobile;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@SuppressWarnings("squid:S1694")
public final class Either<A, B> {

    @Retention(RetentionPolicy.SOURCE)
    private @interface Type {

        int LEFT = 0;
        int RIGHT = 1;
    }

    /**
     * Tag set to Type.LEFT or Type.RIGHT by the factories. fold, mapBoth, swap, toString and
     * voidFold read every tag other than LEFT as right, while isRight and the asRight, ifRight and
     * containsRight methods require RIGHT exactly.
     */
    public final int type;
    public final Object value;

    public <T> Either(
        @Type
        int type,
        T value
    ) {
        this.type = type;
        this.value = value;
    }

    public static <A, B> Either<A, B> left(A value) {
        return new Either<>(Type.LEFT, value);
    }

    public static <B> Either<Void, B> leftUnit() {
        return new Either<>(Type.LEFT, null);
    }

    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    public static <A, B> Either<A, List<B>> merge(List<Either<A, B>> eithers) {
        // Reduces starting from right(empty list): while the accumulator is right, each right
        // element is appended to it. The first left element replaces the accumulator and is kept
        // from then on, because flatMapRight and mapRight pass a left through. For [right(1),
        // left(e), right(2)] the steps are right([]), right([1]), left(e), left(e); an empty input
        // gives right([]). The combiner joins partial results the same way when the stream is
        // split.
        return eithers.stream()
            .reduce(
                Either.right(Collections.<B>emptyList()),
                (lacc, re) -> lacc.flatMapRight(racc -> re.mapRight(r -> ListUtils.append(racc, r))),
                (la, lb) -> la.flatMapRight(ra -> lb.mapRight(rb -> ListUtils.concat(ra, rb)))
            );
    }

    public static <A, B> Either<A, B> ofBoolean(
        boolean value,
        Supplier<? extends A> leftFn,
        Supplier<? extends B> rightFn
    ) {
        // Only the supplier for the chosen branch is called, so the other side's value is never
        // built; ofBoolean(false, l, r) calls l.get() alone.
        return value ? Either.right(rightFn.get()) : Either.left(leftFn.get());
    }

    public static <A, B> Either<A, B> ofMaybe(
        Maybe<B> maybe,
        Supplier<A> orElseFn
    ) {
        return maybe.toEither(orElseFn);
    }

    public static <A, B> Either<A, B> ofNullable(B value, Supplier<? extends A> orElseFn) {
        return value == null ? Either.left(orElseFn.get()) : Either.right(value);
    }

    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    public static <A, B> Either<A, B> ofOptional(
        Optional<B> optional,
        Supplier<A> orElseFn
    ) {
        return OptionalUtils.fold(optional, Either::right, () -> Either.left(orElseFn.get()));
    }

    public static <A, B> Either<A, B> right(B value) {
        return new Either<>(Type.RIGHT, value);
    }

    public static <A> Either<A, Void> rightUnit() {
        return new Either<>(Type.RIGHT, null);
    }

    public Optional<A> asLeft() {
        // Optional.of rejects null, so a left holding null, such as the one from leftUnit, throws
        // NullPointerException here instead of returning an empty Optional; asRight behaves the
        // same for a null right.
        return type == Type.LEFT
            ? Optional.of(getLeft())
            : Optional.empty();
    }

    public Maybe<A> asMaybeLeft() {
        return type == Type.LEFT
            ? Maybe.of(getLeft())
            : Maybe.none();
    }

    public Maybe<B> asMaybeRight() {
        return type == Type.RIGHT
            ? Maybe.of(getRight())
            : Maybe.none();
    }

    public Optional<B> asRight() {
        return type == Type.RIGHT
            ? Optional.of(getRight())
            : Optional.empty();
    }

    public boolean containsLeft(Function<A, Boolean> predicate) {
        return type == Type.LEFT && predicate.apply(getLeft());
    }

    public boolean containsRight(Function<B, Boolean> predicate) {
        return type == Type.RIGHT && predicate.apply(getRight());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Either)) {
            return false;
        }
        Either<?, ?> either = (Either<?, ?>) o;
        return type == either.type && Objects.equals(value, either.value);
    }

    @SuppressWarnings("unchecked")
    public <A1> Either<A1, B> flatMapLeft(Function<A, Either<A1, B>> mapper) {
        // A right is returned as the same instance cast to the new type; only the unused left type
        // parameter changes and the payload is not touched.
        return type == Type.LEFT
            ? mapper.apply(getLeft())
            : (Either<A1, B>) this;
    }

    @SuppressWarnings("unchecked")
    public <B1> Either<A, B1> flatMapRight(Function<B, Either<A, B1>> mapper) {
        // Chains a step that can fail: the mapper runs only for a right and its result replaces
        // this one, while a left passes through and the mapper is skipped.
        return type == Type.RIGHT
            ? mapper.apply(getRight())
            : (Either<A, B1>) this;
    }

    public <U> U fold(Function<A, ? extends U> leftMapper, Function<B, ? extends U> rightMapper) {
        return type == Type.LEFT
            ? leftMapper.apply(getLeft())
            : rightMapper.apply(getRight());
    }

    @SuppressWarnings("unchecked")
    public A getLeft() {
        // No tag check: on a right this returns the right payload under type A, so a
        // ClassCastException appears only where the caller uses it; getLeftOrThrow checks the tag
        // first.
        return (A) value;
    }

    public A getLeftOr(Function<B, A> mapper) {
        return fold(Function.identity(), mapper);
    }

    public A getLeftOrThrow() throws IllegalStateException {
        if (!isLeft()) {
            throw new IllegalStateException("Either is not left");
        }
        return getLeft();
    }

    @SuppressWarnings("unchecked")
    public B getRight() {
        return (B) value;
    }

    public B getRightOr(B fallback) {
        // Wraps the constant in a mapper that ignores the left value, so right(5).getRightOr(0)
        // gives 5 and left(e).getRightOr(0) gives 0.
        return getRightOr(left -> fallback);
    }

    public B getRightOr(Function<A, B> mapper) {
        return fold(mapper, Function.identity());
    }

    public B getRightOrThrow() throws IllegalStateException {
        if (!isRight()) {
            throw new IllegalStateException("Either is not right");
        }
        return getRight();
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }

    public void ifLeft(Consumer<? super A> consumer) {
        if (type == Type.LEFT) {
            consumer.accept(getLeft());
        }
    }

    public void ifRight(Consumer<? super B> consumer) {
        if (type == Type.RIGHT) {
            consumer.accept(getRight());
        }
    }

    public boolean isLeft() {
        return type == Type.LEFT;
    }

    public boolean isRight() {
        return type == Type.RIGHT;
    }

    public <A1, B1> Either<A1, B1> mapBoth(
        Function<A, A1> leftMapper,
        Function<B, B1> rightMapper
    ) {
        return type == Type.LEFT
            ? Either.left(leftMapper.apply(getLeft()))
            : Either.right(rightMapper.apply(getRight()));
    }

    @SuppressWarnings("unchecked")
    public <A1> Either<A1, B> mapLeft(Function<A, A1> mapper) {
        return type == Type.LEFT
            ? Either.left(mapper.apply(getLeft()))
            : (Either<A1, B>) this;
    }

    @SuppressWarnings("unchecked")
    public <B1> Either<A, B1> mapRight(Function<B, B1> mapper) {
        return type == Type.RIGHT
            ? Either.right(mapper.apply(getRight()))
            : (Either<A, B1>) this;
    }

    public Either<B, A> swap() {
        return type == Type.LEFT
            ? Either.right(getLeft())
            : Either.left(getRight());
    }

    @Override
    public String toString() {
        return type == Type.LEFT
            ? "Either.left(" + value + ")"
            : "Either.right(" + value + ")";
    }

    @SuppressWarnings({
        "unchecked",
        "rawtypes"
    })
    public void voidFold(Consumer<? super A> leftConsumer, Consumer<? super B> rightConsumer) {
        if (type == Type.LEFT) {
            leftConsumer.accept(getLeft());
        } else {
            ((Consumer) rightConsumer).accept(getRight());
        }
    }
}
