/* Library "drom": the native half of MaskEditor. */
#include <jni.h>

/* Stores the mask and redraws the button, as MaskEditor.setValue's callers expect. */
JNIEXPORT void JNICALL Java_org_solvavel_drom_ru_MaskEditor_setValue(JNIEnv *env, jobject self, jint value)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "mValue", "I"), value);
	(*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "render", "()V"));
}
