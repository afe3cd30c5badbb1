package com.velrifen.mobile

interface CallStatusErrorHandler<E : Exception> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

/**
 * For calls without a declared error type: the error text becomes an InternalException.
 */
object NullCallStatusErrorHandler : CallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException =
            InternalException(FfiConverterString.lift(error_buf))
}
