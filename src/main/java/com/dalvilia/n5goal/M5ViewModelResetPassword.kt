package com.dalvilia.n5goal
