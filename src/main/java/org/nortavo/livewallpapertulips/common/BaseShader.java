package org.nortavo.livewallpapertulips.common;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Subclasses supply GLSL source in fillCode and look up locations in fillUniformsAttributes.
 * Everything runs from the constructor, so it needs a current GL context.
 */
public abstract class BaseShader {
	protected static String TAG = "Base Shader";

	protected String fragmentShaderCode;
	protected String vertexShaderCode;
	protected ShaderPreprocessing[] preprocessingFragment;
	protected ShaderPreprocessing[] preprocessingVertex;
	protected int programID;
	private int pixelShader;
	private int vertexShader;

	/**
	* Initialize the shader code
	* Create GL program, bind GL shaders
	* @param vertexPreprocessings vertex shader code substrings to be replaced
	* @param fragmentPreprocessings fragment shader code substrings to be replaced
	*/
	public BaseShader(ShaderPreprocessing[] vertexPreprocessings, ShaderPreprocessing[] fragmentPreprocessings) {
		// These must be set before initializeShader, because preprocessCode reads them during
		// construction.
		preprocessingVertex = vertexPreprocessings;
		preprocessingFragment = fragmentPreprocessings;
		initializeShader();
	}

	/**
	 * No substitutions are applied with this constructor, since both preprocessing arrays stay
	 * null.
	 */
	public BaseShader() {
		initializeShader();
	}

	/**
	* Initialize the shader code
	* Create GL program, bind GL shader
	*/
	protected void initializeShader() {
		fillCode(); //puts something in GL shader code strings to compile
		preprocessCode(); //replace substrings
		programID = createProgram(vertexShaderCode, fragmentShaderCode); //create a new shader's program and output the resulting OpenGL id, zero if failed
		// The program is made current before fillUniformsAttributes. If linking failed, programID
		// is 0 and the lookups that follow will throw.
		GLES20.glUseProgram(programID); //use this program to render following polygons
		fillUniformsAttributes(); //setup uniforms and attributes
	}

	/**
	* Override to provide a code for compiling
	*/
	protected abstract void fillCode();

	/**
	* Preprocess the shader code, typically optional things and substitutions
	*/
	protected void preprocessCode() {
		if (preprocessingVertex != null) {
			for (ShaderPreprocessing shaderPreprocessing : preprocessingVertex) {
				// Replacements run in array order, so a later entry can match text produced by an
				// earlier one.
				vertexShaderCode = vertexShaderCode.replace(shaderPreprocessing.stringToReplace, shaderPreprocessing.valueToReplaceWith);
			}
		}
		if (preprocessingFragment != null) {
			for (ShaderPreprocessing shaderPreprocessing : preprocessingFragment) {
				fragmentShaderCode = fragmentShaderCode.replace(shaderPreprocessing.stringToReplace, shaderPreprocessing.valueToReplaceWith);
			}
		}
	}

	/**
	* Fills uniforms and attributes IDs
	*/
	protected void fillUniformsAttributes() {
	};

	/**
	* Used for asking OpenGL to produce a single shader
	* @param shaderType fragment or vertex shader
	* @param source shader code source string
	* @return OpenGL shader id in case of success
	*/
	protected int loadShader(int shaderType, String source) {
		int shader = GLES20.glCreateShader(shaderType); //create shader by OpenGL command by taking that shader type
		if (shader != 0) { //if something returned
			GLES20.glShaderSource(shader, source); //puts some source in there
			GLES20.glCompileShader(shader); //ask OpenGL to compile that shader
			int compiled[] = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0); //ask OpenGL what happened during compilation
			if (compiled[0] == 0) { //not compiled
				Log.e(TAG, "Could not compile shader " + shaderType + ":");
				Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}

	/**
	* Used for asking OpenGL to produce a shader's program with compiled shaders
	* @param vertexSource vertex shader code string
	* @param fragmentSource fragment shader code string
	* @return OpenGL program id provided if there were no errors
	*/
	protected int createProgram(String vertexSource, String fragmentSource) {
		vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		// On a failed compile, any shader already created stays allocated, and 0 is returned as
		// the failure marker.
		if (vertexShader == 0) {
			return 0;
		}
		pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		if (pixelShader == 0) {
			return 0;
		}

		int program = GLES20.glCreateProgram(); //create an empty OpenGL ES Program
		if (program != 0) {
			GLES20.glAttachShader(program, vertexShader); //add the compiled (unlinked) vertex code
			checkGlError("glAttachShader");
			GLES20.glAttachShader(program, pixelShader); //add the compiled (unlinked) pixel(fragment) code
			checkGlError("glAttachShader");
			GLES20.glLinkProgram(program); //make OpenGL creates executables that will get run on the GPU
			checkGlError("glLinkProgram");
			int linkStatus[] = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0); //view the program's status with OpenGL ES
			if (linkStatus[0] != GLES20.GL_TRUE) { //failed
				Log.e(TAG, "Could not link program: ");
				Log.e(TAG, GLES20.glGetProgramInfoLog(program)); //Prints latest information about failure in the OpenGL to the logcat
				GLES20.glDeleteProgram(program); //clean up memory
				program = 0;
			}
		}
		return program;
	}

	/**
	* Check for errors
	* @param op name of the operation reported with each error
	*/
	protected void checkGlError(String op) {
		int error;
		// glGetError can have several flags queued, so the loop drains them all and only logs; it
		// never throws.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, op + ": glError " + error);
		}
	}

	/**
	* Use this program by current OpenGL state
	*/
	public void use() {
		GLES20.glUseProgram(programID);
	}

	/**
	* Delete this shader's program and its compiled shaders
	*/
	public void delete() {
		GLES20.glDeleteProgram(programID);
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(pixelShader);
	}

	/**
	* Retrieve location id for some uniform variable
	* @param name name of the variable in shader code
	* @return id of the uniform, usable by OpenGL commands 
	*/
	protected int getUniform(String name) {
		int handle = GLES20.glGetUniformLocation(programID, name);
		checkGlError("glGetUniformLocation " + name);
		// A location of -1 means the name is absent or was optimised out by the driver. Either
		// case is treated as fatal.
		if (handle == -1) {
			throw new RuntimeException("Could not get uniform location for " + name);
		}
		return handle;
	}

	/**
	* Retrieve location id for some attribute variable
	* @param name name of the variable in shader code
	* @return id of the attribute, usable by OpenGL commands 
	*/
	protected int getAttrib(String name) {
		int handle = GLES20.glGetAttribLocation(programID, name);
		checkGlError("glGetAttribLocation " + name);
		if (handle == -1) {
			throw new RuntimeException("Could not get attribute location for " + name);
		}
		return handle;
	}
}
