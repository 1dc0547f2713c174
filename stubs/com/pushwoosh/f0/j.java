// Stand-in for the Pushwoosh SDK's internal request configuration type (com.pushwoosh.f0.j).
package com.pushwoosh.f0;

public class j {
}
